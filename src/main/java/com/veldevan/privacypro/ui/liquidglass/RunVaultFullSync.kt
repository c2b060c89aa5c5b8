package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.SyncResult
import com.veldevan.privacypro.data.vault.vaultSyncFull
import com.veldevan.privacypro.data.vault.vaultSyncRestoreKey

/** Restores the sync key and runs a full sync; any failure yields null. */
internal suspend fun runVaultFullSync(context: Context): SyncResult? =
    runCatching { vaultSyncRestoreKey(context); vaultSyncFull(context) }.getOrNull()
