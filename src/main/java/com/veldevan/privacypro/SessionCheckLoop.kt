/*
 * Once a minute, while the lifecycle is RESUMED, checks that a registered user still has a stored
 * and live Supabase session. If not, it logs the user out by clearing the registered and
 * email-verified flags and the shared registered state, then ends the loop.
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

internal suspend fun sessionCheckLoop(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    registered: MutableState<Boolean>,
) {
    if (!registered.value) return
    while (true) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // A load that throws counts as no session, unlike the liveness check below.
            val hasSession = runCatching { loadSupabaseSession(context) != null }.getOrDefault(false)
            if (!hasSession) {
                setAppRegistered(context, false)
                setSessionEmailVerifiedLocal(context, false)
                registered.value = false
                break
            } else {
                // A failed check counts as a live session; only an explicit "not alive" logs out.
                val alive = runCatching { supabaseIsSessionAlive(context) }.getOrDefault(true)
                if (!alive) {
                    // The stored session is cleared only here, when one was loaded but was
                    // reported as not alive.
                    runCatching { clearSupabaseSession(context) }
                    setAppRegistered(context, false)
                    setSessionEmailVerifiedLocal(context, false)
                    registered.value = false
                    break
                }
            }
        }
        delay(60_000)
    }
}
