/*
 * Compose effect cleanup that detaches the given listener from the ExoPlayer, so it stops
 * receiving player events.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class IptvVideo2RemoveListenerDispose(
    private val exo: ExoPlayer,
    private val listener: IptvVideo2PlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
    }
}
