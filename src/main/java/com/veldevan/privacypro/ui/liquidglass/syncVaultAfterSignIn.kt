/*
 * Runs a full vault sync and discards any failure, so callers never see its errors.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.vault.vaultSyncFull

internal suspend fun syncVaultAfterSignIn(context: Context) {
    runCatching {
        vaultSyncFull(context)
    }
}
