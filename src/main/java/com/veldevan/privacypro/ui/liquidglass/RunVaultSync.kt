/*
 * Runs a manual vault sync and reports the outcome in a snackbar. The key is restored first, and
 * if that fails the method stops with a locked message. Otherwise a null result reports failure.
 * Zero added and zero updated reports up to date. Any other result shows both counts.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.veldevan.privacypro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runVaultSync(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
        // Both vault calls run on the IO dispatcher, while the snackbar calls stay on the caller's
        // context.
        val restored = withContext(Dispatchers.IO) { restoreVaultKey(context) }
        if (!restored) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_locked))
            return
        }
        val r = withContext(Dispatchers.IO) { syncFullOrNull(context) }
        if (r == null) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_failed))
        } else if (r.added == 0 && r.updated == 0) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_sync_now_up_to_date))
        } else {
            snackbarHostState.showSnackbar(
                context.getString(R.string.vault_sync_now_done_fmt, r.added, r.updated)
            )
        }
}
