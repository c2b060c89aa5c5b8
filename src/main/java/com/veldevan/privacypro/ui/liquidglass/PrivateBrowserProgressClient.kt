/*
 * Turns WebView progress from 0 to 100 into a clamped 0 to 1 float; for example, 45 becomes 0.45.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableFloatState

private class PrivateBrowserProgressClient(
    private val progress: MutableFloatState,
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        progress.floatValue = (newProgress / 100f).coerceIn(0f, 1f)
    }
}
