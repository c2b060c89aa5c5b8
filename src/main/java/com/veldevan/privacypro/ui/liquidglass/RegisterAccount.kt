/*
 * Runs one e-mail sign-in or sign-up attempt and turns its outcome into screen state. On success
 * it persists the session, starts a vault sync without waiting for it, and calls onRegistered. On
 * failure it puts the error text into messageState. A sign-up reply that means e-mail confirmation
 * is pending routes to the verify step instead.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun registerAccount(
    mode: MutableState<AuthMode>,
    trimmedEmail: String,
    passwordState: MutableState<String>,
    fullNameState: MutableState<String>,
    coroutineScope: CoroutineScope,
    onRegistered: () -> Unit,
    context: Context,
    busyState: MutableState<Boolean>,
    errSignInFailed: String,
    errSignUpFailed: String,
    onNeedVerify: (String) -> Unit,
    messageState: MutableState<String>,
) {
    authenticate(mode, trimmedEmail, passwordState, fullNameState)
        .onSuccess { session ->
            // Persist the session on IO without being cancelled by the caller.
            withContext(Dispatchers.IO + NonCancellable) {
                persistSignedInSession(context, session)
            }
            // Vault sync runs in the background; the screen does not wait for it.
            coroutineScope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
                syncVaultAfterSignIn(context)
            }
            busyState.value = false
            onRegistered()
        }
        .onFailure { error ->
            val message = error.message
                ?: if (mode.value == AuthMode.SignIn) {
                    errSignInFailed
                } else {
                    errSignUpFailed
                }
            // Matching ignores case, so "Please Confirm Your Email" counts. In sign-in mode, these
            // same texts are shown as ordinary errors.
            if (mode.value == AuthMode.SignUp &&
                (message.contains("confirm your email", ignoreCase = true) ||
                    message.contains("account created", ignoreCase = true) ||
                    message.contains("no session returned", ignoreCase = true))
            ) {
                busyState.value = false
                messageState.value = context.getString(
                    R.string.auth_confirm_email_prefix,
                    trimmedEmail,
                )
                onNeedVerify(trimmedEmail)
            } else {
                messageState.value = message
                busyState.value = false
            }
        }
    // This also runs after onRegistered or onNeedVerify, so busy always ends false.
    busyState.value = false
}
