/*
 * Acts as the cleanup result of a DisposableEffect: when the effect leaves composition, it tears
 * down the WebView held in a shared state and empties that state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// On dispose, stops loading and destroys the WebView
class LiveChatWebViewDisposer(
    private val webViewRef: MutableState<WebView?>,
    scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // The teardown runs inside runCatching, so an exception from a view in a bad state cannot
        // escape dispose.
        webViewRef.value?.let { webView ->
            runCatching {
                webView.stopLoading()
                webView.loadUrl("about:blank")
                webView.destroy()
            }
        }
        // The reference is cleared even when the teardown threw, so the destroyed view is not
        // reused later.
        webViewRef.value = null
    }
}
