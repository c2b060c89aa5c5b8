package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.SyncResult
import com.veldevan.privacypro.data.vault.vaultSyncFull

/**
 * Any thrown error becomes null, which callers report as a failed sync.
 */
internal suspend fun syncFullOrNull(context: Context): SyncResult? =
    try {
        vaultSyncFull(context, true)
    } catch (_: Throwable) {
        null
    }
