package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.SyncResult
import com.veldevan.privacypro.data.vault.vaultSyncFull
import kotlinx.coroutines.CancellationException

/**
 * Any thrown error but a cancellation becomes null, which callers report as a failed sync.
 */
internal suspend fun syncFullOrNull(context: Context): SyncResult? =
    try {
        vaultSyncFull(context, true)
    } catch (e: Throwable) {
        // A cancelled caller stops; it is no failed sync.
        if (e is CancellationException) throw e
        null
    }
