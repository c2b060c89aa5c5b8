/*
 * Handles the outcomes of a Facebook login by writing into Compose state that the calling screen
 * also holds. On success, the Facebook access token is traded on the IO dispatcher for a backend
 * session. That session then either starts an MFA step or goes to completeSignIn. The busy flag is
 * cleared on every path: success, MFA, thrown failure, cancel and error. Each failure path and
 * cancel also puts a readable message into the shared message state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignInWithOAuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MFA state holders are passed unchanged to beginMfaIfEnrolled and completeSignIn, so both
 * helpers and the screen work on one shared set of state.
 */
class FacebookLoginCallback(
    private val coroutineScope: CoroutineScope,
    private val facebookBusy: MutableState<Boolean>,
    private val mfaFactorId: MutableState<String?>,
    private val mfaFriendlyName: MutableState<String?>,
    private val mfaAccessToken: MutableState<String?>,
    private val mfaChallengeId: MutableState<String?>,
    private val mfaCode: MutableState<String>,
    private val mfaError: MutableState<String?>,
    private val onRegistered: () -> Unit,
    private val context: Context,
    private val mfaBusy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        // The token string is read before launching, so the coroutine captures only the string and
        // not the whole result.
        val at = result.accessToken.token
        coroutineScope.launch {
            runCatching {
                // Setting busy inside runCatching means the onFailure branch clears it if the
                // exchange or a later step throws.
                facebookBusy.value = true
                val session = withContext(Dispatchers.IO) { exchangeFacebookAccessToken(at) }
                // An enrolled MFA factor defers the sign-in until the code is verified
                if (beginMfaIfEnrolled(
                        mfaFactorId,
                        mfaFriendlyName,
                        mfaAccessToken,
                        mfaChallengeId,
                        mfaCode,
                        mfaError,
                        session,
                    )
                ) {
                    // Busy is cleared in both branches, so the Facebook spinner is gone while the
                    // MFA prompt or completeSignIn takes over.
                    facebookBusy.value = false
                } else {
                    facebookBusy.value = false
                    completeSignIn(
                        coroutineScope,
                        onRegistered,
                        context,
                        mfaFactorId,
                        mfaFriendlyName,
                        mfaAccessToken,
                        mfaChallengeId,
                        mfaCode,
                        mfaBusy,
                        mfaError,
                        session,
                    )
                }
            }.onFailure { e ->
                facebookBusy.value = false
                // A null or blank message, such as "  ", falls back to the generic
                // exchange-failure text.
                message.value = e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.auth_oauth_exchange_failed)
            }
        }
    }

    override fun onCancel() {
        facebookBusy.value = false
        // Cancel clears busy and shows its own text instead of being left silent.
        message.value = context.getString(R.string.auth_facebook_signin_cancelled)
    }

    override fun onError(error: FacebookException) {
        facebookBusy.value = false
        // This uses the same blank-message fallback as onSuccess, but with the Facebook-specific
        // failure string.
        message.value = error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.auth_facebook_signin_failed)
    }
}

/** Trades the Facebook access token for a session of the same account on the backend. */
internal suspend fun exchangeFacebookAccessToken(accessToken: String): SupabaseSession =
    supabaseSignInWithOAuthToken("facebook", accessToken = accessToken)
