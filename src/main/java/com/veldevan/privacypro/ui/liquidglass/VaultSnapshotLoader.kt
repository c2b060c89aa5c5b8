/*
 * Loads a vault snapshot for this package by passing straight through to the vault data loader.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.loadVaultSnapshot

private fun loadSnapshot(context: Context): VaultSnapshot = loadVaultSnapshot(context)
