/*
 * Passes the vault key restore straight through and returns its success flag unchanged.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.vaultSyncRestoreKey

internal suspend fun restoreVaultKey(context: Context): Boolean = vaultSyncRestoreKey(context)
