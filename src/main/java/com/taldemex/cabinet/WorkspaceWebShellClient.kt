package com.taldemex.cabinet

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Mirrors WebView navigation into Compose state: the loading flag, the last main-frame error and
 * whether back is possible.
 */
class WorkspaceWebShellClient internal constructor(
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val canGoBack: MutableState<Boolean>,
) : WebViewClient() {
    // A new load clears the last error; the platform calls onPageFinished after a failed load too.
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        error.value = null
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loading.value = false
        // Refreshed here so the back state follows each completed load.
        canGoBack.value = view.canGoBack()
        // Runs after every finished workspace page, so the token is written to local storage again
        // on each navigation; pages on other hosts never receive it.
        if (isWorkspaceOrigin(url)) injectWorkspaceLocalStorage(view, token)
    }

    /**
     * Errors from subresources leave both loading and error untouched.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        errorResource: WebResourceError,
    ) {
        // Only failures of the main document are shown; subresource errors are ignored.
        if (request.isForMainFrame) {
            loading.value = false
            // Falls back to a fixed message when the platform gives no description.
            error.value = errorResource.description?.toString() ?: "Ошибка загрузки страницы"
        }
    }
}
