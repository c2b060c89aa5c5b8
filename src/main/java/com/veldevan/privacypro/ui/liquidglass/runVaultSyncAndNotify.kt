/*
 * Restores the vault sync key on the IO dispatcher, runs a full sync only when that succeeds, and
 * shows one snackbar: locked, failed, up to date, or the added and updated counts.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.vaultSyncFull
import com.veldevan.privacypro.data.vault.vaultSyncRestoreKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runVaultSyncAndNotify(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    // On false, the locked message shows and no sync runs.
    val ok = withContext(Dispatchers.IO) { vaultSyncRestoreKey(context) }
    if (!ok) {
        snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_locked))
        return
    }
    val r = withContext(Dispatchers.IO) {
        // Any thrown exception becomes null and is reported as failure.
        runCatching { vaultSyncFull(context, true) }.getOrNull()
    }
    if (r == null) {
        snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_failed))
    } else if (r.added == 0 && r.updated == 0) {
        snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_up_to_date))
    } else {
        snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_done_fmt, r.added, r.updated))
    }
}
