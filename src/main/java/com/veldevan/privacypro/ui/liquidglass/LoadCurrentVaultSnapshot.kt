/*
 * Private suspend wrapper that loads the current vault snapshot by handing the Context to
 * loadVaultSnapshot.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.loadVaultSnapshot

private suspend fun loadCurrentVaultSnapshot(context: Context): VaultSnapshot {
    return loadVaultSnapshot(context)
}
