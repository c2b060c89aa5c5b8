/*
 * Turns the Facebook SDK's login outcome into app state. On success, the access token is exchanged
 * for a Supabase session off the main thread, and the session is stored with registered and
 * email-verified flags. A background vault sync then starts and the caller is notified. Cancel and
 * error only clear the busy flag and set a user-facing message.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.saveSupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignInWithOAuthToken
import com.veldevan.privacypro.data.vault.vaultSyncFull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FacebookSignInCallback(
    private val coroutineScope: CoroutineScope,
    private val onRegistered: () -> Unit,
    private val facebookBusy: MutableState<Boolean>,
    private val context: Context,
    private val message: MutableState<String>,
) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        val token = result.accessToken.token
        coroutineScope.launch {
            runCatching {
                // Busy is set inside runCatching, so any failure after this point reaches
                // onFailure, which resets it.
                facebookBusy.value = true
                val session = withContext(Dispatchers.IO) {
                    supabaseSignInWithOAuthToken("facebook", accessToken = token)
                }
                // Persist the session even if the calling scope gets cancelled meanwhile.
                withContext(Dispatchers.IO + NonCancellable) {
                    saveSupabaseSession(context, session)
                    setAppRegistered(context, true)
                    setSessionEmailVerifiedLocal(context, true)
                }
                // The vault sync is a separate job in the same scope, and its failures are
                // swallowed. A sync error therefore never becomes a sign-in message, and
                // onRegistered does not wait for the sync.
                coroutineScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
                    runCatching { vaultSyncFull(context) }
                }
                facebookBusy.value = false
                onRegistered()
            }.onFailure { ex ->
                facebookBusy.value = false
                // A missing or blank exception message falls back to the generic exchange-failure
                // string.
                message.value =
                    ex.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.auth_oauth_exchange_failed)
            }
        }
    }

    override fun onCancel() {
        facebookBusy.value = false
        message.value = context.getString(R.string.auth_facebook_signin_cancelled)
    }

    override fun onError(error: FacebookException) {
        facebookBusy.value = false
        message.value =
            error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.auth_facebook_signin_failed)
    }
}
