/*
 * Bridges WebView page-load callbacks to two Compose states owned by the caller, so the screen can
 * switch between loading, loaded and failed views. Loading is cleared whenever a page finishes,
 * and failure is raised only for main-frame errors.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

// Listens to page-load events: updates the loading and failed states
class LiveChatWebViewClient internal constructor(
    private val loadingState: MutableState<Boolean>,
    private val failedState: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        loadingState.value = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Errors in subresources such as images or scripts are ignored, so one broken asset does
        // not mark the whole page as failed.
        if (request?.isForMainFrame == true) {
            loadingState.value = false
            failedState.value = true
        }
    }

    /**
     * Returning false lets the WebView load every navigation itself instead of handing it to
     * another app.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean = false
}
