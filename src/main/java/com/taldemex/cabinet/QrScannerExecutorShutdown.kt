/*
 * DisposableEffect result that shuts down the scan executor when the effect is disposed; already
 * queued tasks still run, but new ones are rejected.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class QrScannerExecutorShutdown(private val scanExecutor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        scanExecutor.shutdown()
    }
}
