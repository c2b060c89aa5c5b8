/*
 * Runs one sign-in or sign-up attempt and routes its outcome into Compose state. The network call
 * runs on Dispatchers.IO, while every state write happens back on the caller's context. On
 * success, beginMfaIfEnrolled decides whether an MFA challenge starts; otherwise completeSignIn
 * finishes the login. On failure, the message is shown, and sign-up messages that hint at email
 * confirmation pass the email to onNeedVerify.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitRegistration(
    mode: MutableState<AuthMode>,
    trimmedEmail: String,
    password: MutableState<String>,
    fullName: MutableState<String>,
    mfaFactorId: MutableState<String?>,
    mfaFriendlyName: MutableState<String?>,
    mfaAccessToken: MutableState<String?>,
    mfaChallengeId: MutableState<String?>,
    mfaCode: MutableState<String>,
    mfaError: MutableState<String?>,
    busy: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onRegistered: () -> Unit,
    context: Context,
    mfaBusy: MutableState<Boolean>,
    errSignInFailed: String,
    errSignUpFailed: String,
    onNeedVerify: (String) -> Unit,
    messageState: MutableState<String?>,
) {
    // withContext suspends until the call returns, so the result handling below runs on the
    // caller's dispatcher.
    val result = withContext(Dispatchers.IO) {
        signInOrSignUp(mode, trimmedEmail, password, fullName)
    }

    result.onSuccess { session ->
        val mfaStarted = beginMfaIfEnrolled(
            mfaFactorId,
            mfaFriendlyName,
            mfaAccessToken,
            mfaChallengeId,
            mfaCode,
            mfaError,
            session,
        )
        // A false result means no MFA step was started, so the session goes straight to
        // completeSignIn.
        if (!mfaStarted) {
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
        } else {
            busy.value = false
        }
    }
    // A failure with a null message falls back to the mode's own text; for example, a SignIn
    // failure shows errSignInFailed.
    result.onFailure { e ->
        val msg = e.message
            ?: if (mode.value == AuthMode.SignIn) errSignInFailed else errSignUpFailed
        if (mode.value == AuthMode.SignUp) {
            // A sign-up that returned no session still needs the email to be confirmed.
            val needsVerify = msg.contains("confirm your email", ignoreCase = true) ||
                msg.contains("account created", ignoreCase = true) ||
                msg.contains("no session returned", ignoreCase = true)

            // The phrases are matched case-insensitively, so "Account created" also counts.
            if (needsVerify) {
                busy.value = false
                messageState.value = context.getString(R.string.auth_confirm_email_prefix, trimmedEmail)
                onNeedVerify(trimmedEmail)
            } else {
                messageState.value = msg
                busy.value = false
            }
        } else {
            messageState.value = msg
            busy.value = false
        }
    }

    // This runs after both branches, so busy is cleared whatever the result.
    busy.value = false
}
