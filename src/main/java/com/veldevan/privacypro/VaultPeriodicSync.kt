/*
 * Runs an endless once-a-minute loop that, while the lifecycle is resumed, restores the vault key
 * and pulls vault data on IO, updating a timestamp tick when records were added or updated.
 */
package com.veldevan.privacypro

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.veldevan.privacypro.data.vault.vaultSyncPullOnly
import com.veldevan.privacypro.data.vault.vaultSyncRestoreKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class VaultPeriodicSync(
    private val lifecycleOwner: LifecycleOwner,
    private val registered: MutableState<Boolean>,
    private val context: Context,
    private val vaultTick: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // Registration is checked once at start, so a later registration needs another invocation.
        if (!registered.value) return
        // Pull from the vault once a minute while the screen is resumed
        while (true) {
            delay(60_000L)
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) continue
            val sync = withContext(Dispatchers.IO) {
                runCatching {
                    // The key restore runs before the pull, and an exception from either skips
                    // only this round.
                    vaultSyncRestoreKey(context)
                    vaultSyncPullOnly(context)
                }.getOrNull()
            }
            if (sync != null && (sync.added > 0 || sync.updated > 0)) {
                vaultTick.value = System.currentTimeMillis()
            }
        }
    }
}
