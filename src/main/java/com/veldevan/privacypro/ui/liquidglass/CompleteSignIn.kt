package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.saveSupabaseSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun completeSignIn(
    context: Context,
    session: SupabaseSession,
) {
    // The registered and verified flags are set without any check of the session.
    saveSupabaseSession(context, session)
    setAppRegistered(context, true)
    setSessionEmailVerifiedLocal(context, true)
}

/**
 * Ends a sign-in (e-mail, Google, Facebook, or after the MFA code): stores the session, closes the
 * MFA code step, starts the vault sync in the background and hands over to the host.
 */
internal fun completeSignIn(
    coroutineScope: CoroutineScope,
    onRegistered: () -> Unit,
    context: Context,
    mfaFactorId: MutableState<String?>,
    mfaFriendlyName: MutableState<String?>,
    mfaAccessToken: MutableState<String?>,
    mfaChallengeId: MutableState<String?>,
    mfaCode: MutableState<String>,
    mfaBusy: MutableState<Boolean>,
    mfaError: MutableState<String?>,
    session: SupabaseSession,
) {
    coroutineScope.launch {
        // The session is stored even if the screen leaves meanwhile: the host reads it next.
        withContext(Dispatchers.IO + NonCancellable) { completeSignIn(context, session) }
        mfaFactorId.value = null
        mfaFriendlyName.value = null
        mfaAccessToken.value = null
        mfaChallengeId.value = null
        mfaCode.value = ""
        mfaError.value = null
        mfaBusy.value = false
        // Not awaited: the app opens while the vault catches up.
        coroutineScope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { syncVaultAfterSignIn(context) }
        onRegistered()
    }
}
