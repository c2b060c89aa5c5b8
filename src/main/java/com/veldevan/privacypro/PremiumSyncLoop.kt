/*
 * Starts only if registered, then calls syncPremiumFromServer every 20 seconds while the lifecycle
 * is at least RESUMED, and stops only when its coroutine is cancelled.
 */
package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.veldevan.privacypro.data.premium.syncPremiumFromServer
import kotlinx.coroutines.delay

internal suspend fun premiumSyncLoop(
    lifecycleOwner: LifecycleOwner,
    registered: MutableState<Boolean>,
    context: Context,
) {
    if (!registered.value) return
    while (true) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // Failures are swallowed, so one bad sync does not end the loop.
            runCatching { syncPremiumFromServer(context) }
        }
        delay(20_000)
    }
}
