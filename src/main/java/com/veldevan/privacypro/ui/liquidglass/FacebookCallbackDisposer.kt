/*
 * Cleanup result for a Compose DisposableEffect that detaches a Facebook CallbackManager when the
 * effect leaves composition or restarts.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.veldevan.privacypro.FacebookCallbackForwarder

class FacebookCallbackDisposer(
    private val fbCallbackManager: CallbackManager,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        FacebookCallbackForwarder.clear(fbCallbackManager)
        // The forwarder is cleared first, then unregistering runs; any exception it throws is
        // swallowed.
        runCatching {
            LoginManager.getInstance().unregisterCallback(fbCallbackManager)
        }
    }
}
