/*
 * Completes a Google sign-in from a Play Services task by extracting the ID token, exchanging it
 * for a session on the IO dispatcher, persisting it, starting a background vault sync and then
 * calling onRegistered. googleBusy is raised only once a token is in hand and is lowered on both
 * paths, while message is written only on failure.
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun finishGoogleSignIn(
    task: Task<GoogleSignInAccount>,
    scope: CoroutineScope,
    onRegistered: () -> Unit,
    googleBusy: MutableState<Boolean>,
    context: Context,
    message: MutableState<String?>,
) {
    // Any throwable, including the error() calls below, lands in onFailure instead of escaping.
    runCatching {
        val account = task.getResult(ApiException::class.java)
            ?: error("Google sign-in returned no account")
        val idToken = account.idToken
            ?: error("Google sign-in returned no ID token — check OAuth Web Client ID configuration.")
        googleBusy.value = true
        val session = withContext(Dispatchers.IO) {
            signInWithGoogleToken(idToken)
        }
        // Persisting the session runs to completion even if the caller is cancelled.
        withContext(Dispatchers.IO + NonCancellable) {
            persistSignedInSession(context, session)
        }
        // The sync is not awaited, so onRegistered runs at once; UNDISPATCHED makes it start on
        // the current thread until its first suspension.
        scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { syncVaultAfterSignIn(context) }
        googleBusy.value = false
        onRegistered()
    }.onFailure { e ->
        googleBusy.value = false
        // A caller that is cancelled stops here; it is no failed sign-in.
        if (e is CancellationException) throw e
        val code = (e as? ApiException)?.statusCode
        val cancelled = code == CommonStatusCodes.CANCELED || code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
        // For example, SIGN_IN_CANCELLED gives the cancelled string, while a non-API exception
        // with a blank message falls back to the generic failure string.
        message.value = when {
            cancelled -> context.getString(R.string.auth_google_signin_cancelled)
            code == CommonStatusCodes.DEVELOPER_ERROR -> context.getString(R.string.auth_google_signin_dev_error)
            else -> e.message?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.auth_google_signin_failed)
        }
    }
}
