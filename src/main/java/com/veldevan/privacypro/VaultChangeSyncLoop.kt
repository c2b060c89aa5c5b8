/*
 * Answers each realtime vault change signal by pulling vault data on the IO dispatcher, then sets
 * a timestamp tick when anything arrived so observers of that state refresh.
 */
package com.veldevan.privacypro

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.veldevan.privacypro.data.vault.VaultRealtimeClient
import com.veldevan.privacypro.data.vault.vaultSyncPullOnly

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VaultChangeSyncLoop(
    private val registered: MutableState<Boolean>,
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val vaultTick: MutableState<Long>,
) {
    suspend operator fun invoke() {
        if (!registered.value) return
        VaultRealtimeClient.changes.collect {
            // Signals that arrive while not resumed are skipped, not deferred.
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@collect
            val sync = withContext(Dispatchers.IO) {
                runCatching { vaultSyncPullOnly(context) }.getOrNull()
            }
            // Only additions or updates move the tick, and a failed pull yields null and changes
            // nothing.
            if (sync != null && (sync.added > 0 || sync.updated > 0)) {
                vaultTick.value = System.currentTimeMillis()
            }
        }
    }
}
