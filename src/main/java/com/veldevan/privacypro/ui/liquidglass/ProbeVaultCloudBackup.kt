package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultCloudBackup
import com.veldevan.privacypro.data.vault.loadVaultSyncSecret
import com.veldevan.privacypro.data.vault.vaultSyncCloudBackup

/** Looks up the cloud backup only when no sync secret is stored locally; otherwise returns null. */
internal suspend fun probeVaultCloudBackup(context: Context): VaultCloudBackup? {
    // Both a stored secret and a missing backup can come back as null, so callers cannot tell them
    // apart.
    return if (loadVaultSyncSecret(context) != null) null else vaultSyncCloudBackup(context)
}
