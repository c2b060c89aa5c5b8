package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.SyncResult
import com.veldevan.privacypro.data.vault.vaultSyncFull
import com.veldevan.privacypro.data.vault.vaultSyncRestoreKey

/** Restores the sync key, then runs a full sync; returns null on failure. */
private suspend fun syncVault(context: Context): SyncResult? =
    runCatching {
        // Key restore runs first; if either step throws, the whole call yields null.
        vaultSyncRestoreKey(context)
        vaultSyncFull(context)
    }.getOrNull()
