/*
 * Turns a finished Google sign-in task into an app session. The ID token is exchanged off the main
 * thread, then beginMfaIfEnrolled decides whether a TOTP step must come first. Without one,
 * completeSignIn runs at once. Otherwise the MFA state is left filled for the code step to
 * continue. Every failure ends in message, with wording chosen by status code.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.veldevan.privacypro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleGoogleSignIn(
    task: Task<GoogleSignInAccount>,
    context: Context,
    coroutineScope: CoroutineScope,
    googleBusy: MutableState<Boolean>,
    mfaBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    mfaFactorId: MutableState<String?>,
    mfaFriendlyName: MutableState<String?>,
    mfaAccessToken: MutableState<String?>,
    mfaChallengeId: MutableState<String?>,
    mfaCode: MutableState<String>,
    mfaError: MutableState<String?>,
    onRegistered: () -> Unit,
) {
    try {
        // Rethrows an ApiException whose status code the catch block inspects.
        val account = task.getResult(ApiException::class.java)
            ?: throw IllegalStateException("Google sign-in returned no account")
        val idToken = account.idToken
            ?: throw IllegalStateException("Google sign-in returned no ID token — check OAuth Web Client ID configuration.")
        // Busy is set only after both checks pass, so a missing account or token never raises it.
        googleBusy.value = true
        val session = withContext(Dispatchers.IO) {
            signInWithGoogleToken(idToken)
        }
        // A failed factor lookup throws into the catch, so sign-in never completes without
        // checking MFA.
        val needsMfa = beginMfaIfEnrolled(
            mfaFactorId = mfaFactorId,
            mfaFriendlyName = mfaFriendlyName,
            mfaAccessToken = mfaAccessToken,
            mfaChallengeId = mfaChallengeId,
            mfaCode = mfaCode,
            mfaError = mfaError,
            session = session,
        )
        // This is cleared before the hand-off, so completeSignIn runs with only mfaBusy under its
        // control.
        googleBusy.value = false
        if (!needsMfa) {
            completeSignIn(
                coroutineScope = coroutineScope,
                onRegistered = onRegistered,
                context = context,
                mfaFactorId = mfaFactorId,
                mfaFriendlyName = mfaFriendlyName,
                mfaAccessToken = mfaAccessToken,
                mfaChallengeId = mfaChallengeId,
                mfaCode = mfaCode,
                mfaBusy = mfaBusy,
                mfaError = mfaError,
                session = session,
            )
        }
    } catch (err: Throwable) {
        // Reset here too, so an exception thrown after busy was raised cannot leave it stuck true.
        googleBusy.value = false
        val userCancelled = err is ApiException &&
            (err.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ||
                err.statusCode == CommonStatusCodes.CANCELED)
        val devConfig = err is ApiException &&
            err.statusCode == CommonStatusCodes.DEVELOPER_ERROR
        // Cancellation comes first, then developer error, then the exception's message. A blank
        // message, for example "", falls back to the generic failure text.
        message.value = when {
            userCancelled -> context.getString(R.string.auth_google_signin_cancelled)
            devConfig -> context.getString(R.string.auth_google_signin_dev_error)
            else -> err.message?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.auth_google_signin_failed)
        }
    }
}
