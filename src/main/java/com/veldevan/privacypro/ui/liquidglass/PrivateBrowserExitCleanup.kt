/*
 * When the Compose effect is disposed, clears private browsing data for the held WebView, but only
 * if clear-on-exit is true at that moment.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class PrivateBrowserExitCleanup(
    private val clearOnExitState: State<Boolean>,
    private val webViewRef: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (clearOnExitState.value) clearPrivateData(webViewRef.value)
    }
}
