/*
 * Polls the stored Supabase session every minute while resumed; a missing or dead session clears
 * the registered and email-verified flags, sets the shared state false and ends the watch.
 */
package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.clearSupabaseSession
import com.veldevan.privacypro.data.supabase.loadSupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseIsSessionAlive
import kotlinx.coroutines.delay

/**
 * While the app is resumed, periodically check that the local Supabase session is still valid;
 * otherwise mark the app as no longer registered.
 */
private suspend fun watchSession(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    registered: MutableState<Boolean>,
) {
    // Nothing to watch when the app is not registered, so the loop is never started.
    if (!registered.value) return
    while (true) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val hasJwt = runCatching { loadSupabaseSession(context) != null }.getOrDefault(false)
            if (!hasJwt) {
                setAppRegistered(context, false)
                setSessionEmailVerifiedLocal(context, false)
                registered.value = false
                return
            }
            // Errors count as alive, so a failed network check does not sign out, unlike a load
            // error above, which counts as no session.
            val alive = runCatching { supabaseIsSessionAlive(context) }.getOrDefault(true)
            if (!alive) {
                runCatching { clearSupabaseSession(context) }
                setAppRegistered(context, false)
                setSessionEmailVerifiedLocal(context, false)
                registered.value = false
                return
            }
        }
        // The delay runs even when not resumed, so checks resume within a minute of returning to
        // the foreground.
        delay(60_000L)
    }
}
