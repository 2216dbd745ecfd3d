/*
 * On disposal, stops any page load and clears the shared WebView reference so it is no longer
 * held.
 */
package com.taldemex.cabinet

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WorkspaceWebShellDispose(
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.stopLoading()
        webView.value = null
    }
}
