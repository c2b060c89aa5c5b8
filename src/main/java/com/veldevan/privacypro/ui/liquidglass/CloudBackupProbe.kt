/*
 * Looks up the vault's cloud backup in a suspend block and returns it, or returns null.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultCloudBackup
import com.veldevan.privacypro.data.vault.loadVaultSyncSecret
import com.veldevan.privacypro.data.vault.vaultSyncCloudBackup
import kotlinx.coroutines.CoroutineScope

internal class CloudBackupProbe(private val context: Context) : suspend (CoroutineScope) -> VaultCloudBackup? {

    // The cloud backup is only probed while no sync secret is stored locally.
    override suspend fun invoke(scope: CoroutineScope): VaultCloudBackup? =
        if (loadVaultSyncSecret(context = context) == null) {
            // Reached only when loadVaultSyncSecret returns null for this context.
            vaultSyncCloudBackup(context = context)
        } else {
            // A null here means a sync secret is already stored, so a null result does not prove
            // that no backup exists.
            null
        }
}
