/*
 * Delegates to loadVaultSnapshot with the given context and returns the snapshot it produces
 * unchanged.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.loadVaultSnapshot

internal suspend fun loadSnapshot(context: Context): VaultSnapshot = loadVaultSnapshot(context)
