package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.veldevan.privacypro.data.premium.syncPremiumFromServer
import kotlinx.coroutines.delay

/** Sync premium from the server on an interval while the signed-in app stays resumed. */
private suspend fun syncPremiumWhileResumed(
    lifecycleOwner: LifecycleOwner,
    registered: MutableState<Boolean>,
    context: Context,
) {
    // registered is read only here, so a later sign-out does not stop the loop.
    if (!registered.value) return
    while (true) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Failures are dropped; the next tick retries.
            runCatching { syncPremiumFromServer(context) }
        }
        // Runs every 20 seconds until the coroutine is cancelled.
        delay(20_000L)
    }
}
