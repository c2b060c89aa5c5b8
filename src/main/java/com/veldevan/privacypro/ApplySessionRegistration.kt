package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.auth.isAppRegistered
import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal

/**
 * Syncs the local registration flags with the current session and updates the registered state.
 */
internal suspend fun applySessionRegistration(
    context: Context,
    sessionSignedIn: Boolean,
    sessionEmailVerified: Boolean,
    registered: MutableState<Boolean>,
) {
    // Branch order matters. Signed-out wins over everything, then a verified session, then the
    // local registered flag.
    when {
        !sessionSignedIn -> {
            // Signed out: clear the local registration flag and the local verified flag.
            if (isAppRegistered(context)) setAppRegistered(context, false)
            // The registered flag is written only when it differs, but the verified flag is always
            // written.
            setSessionEmailVerifiedLocal(context, false)
            registered.value = false
        }

        sessionEmailVerified -> {
            // Verified session: mark this install as registered.
            if (!isAppRegistered(context)) setAppRegistered(context, true)
            registered.value = true
        }

        // Reached only when signed in but unverified. The local flag alone keeps the install
        // registered.
        isAppRegistered(context) -> {
            // Session not verified, but registered locally: mark it verified locally.
            setSessionEmailVerifiedLocal(context, true)
            registered.value = true
        }

        else -> {
            // Fresh install (never registered locally).
            registered.value = false
        }
    }
}
