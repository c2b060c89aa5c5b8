/*
 * Persists a vault snapshot by passing it straight to saveVaultSnapshot, without merging or
 * checking it here.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.saveVaultSnapshot

internal suspend fun saveMergedVault(context: Context, merged: VaultSnapshot) {
    saveVaultSnapshot(context, merged)
}
