/*
 * A cleanup result for a Compose DisposableEffect. It detaches a Facebook CallbackManager from
 * both the app forwarder and the LoginManager when the effect leaves composition.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.veldevan.privacypro.FacebookCallbackForwarder

class FacebookCallbackDisposable(
    private val fbCallbackManager: CallbackManager,
    private val disposableEffectScope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        FacebookCallbackForwarder.clear(fbCallbackManager)
        // Any exception from unregistering is swallowed, so dispose always returns. The forwarder
        // was already cleared before this point.
        runCatching {
            LoginManager.getInstance().unregisterCallback(fbCallbackManager)
        }
    }
}
