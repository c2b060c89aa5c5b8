package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.SyncResult
import com.veldevan.privacypro.data.vault.vaultSyncFull
import com.veldevan.privacypro.data.vault.vaultSyncRestoreKey

/** يستعيد مفتاح المزامنة ثم يجري مزامنة كاملة؛ يعيد null عند الفشل. */
private suspend fun syncVault(context: Context): SyncResult? =
    runCatching {
        // Key restore runs first; if either step throws, the whole call yields null.
        vaultSyncRestoreKey(context)
        vaultSyncFull(context)
    }.getOrNull()
