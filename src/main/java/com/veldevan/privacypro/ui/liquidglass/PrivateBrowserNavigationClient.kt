/*
 * Keeps Compose state in step with WebView navigation. When HTTPS-only is on, it upgrades
 * plain-HTTP links. It also mirrors loading status, the current URL, the address-bar text and
 * back/forward availability.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

private class PrivateBrowserNavigationClient(
    private val httpsOnly: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val currentUrl: MutableState<String>,
    private val addressBarText: MutableState<String>,
    private val canGoBack: MutableState<Boolean>,
    private val canGoForward: MutableState<Boolean>,
) : WebViewClient() {
    /**
     * Returning true cancels the original load after the https load starts. Only the leading
     * scheme is swapped; the host and path stay as they are.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url.toString()
        if (httpsOnly.value && target.startsWith("http://")) {
            view.loadUrl(target.replaceFirst("http://", "https://"))
            return true
        }
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        url?.let {
            currentUrl.value = it
            // The address bar is overwritten only while blank or already holding text that starts
            // with http; any other text is left in place.
            if (addressBarText.value.isBlank() || addressBarText.value.startsWith("http")) {
                addressBarText.value = it
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        // A null view gives false for both flags.
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true
    }
}
