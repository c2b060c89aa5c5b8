/*
 * Imports the entries of one vault category from a picked file and reports the outcome in
 * snackbars. addCategoryEntries does the work on the IO dispatcher, returns the imported count and
 * passes the number dropped by a limit back through a callback. Any exception becomes one failure
 * snackbar.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultDataCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.importVaultCategory(
    snackbarHostState: SnackbarHostState,
    context: Context,
    category: VaultDataCategory,
    uri: Uri,
) {
    runCatching {
        // Written by the callback inside the IO block and read only after withContext returns.
        var skippedByLimit = 0
        val imported = withContext(Dispatchers.IO) {
            addCategoryEntries(
                context = context,
                category = category,
                uri = uri,
                skippedByLimitHolder = { skipped -> skippedByLimit = skipped },
            )
        }
        if (imported <= 0) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_import_result_none))
        } else {
            // The last argument is a plural suffix: 1 gives "", 3 gives "s".
            snackbarHostState.showSnackbar(
                context.getString(
                    R.string.vault_import_result_fmt,
                    imported,
                    if (imported == 1) "" else "s",
                ),
            )
        }
        // showSnackbar suspends until the previous snackbar is dismissed, so the limit notice
        // follows the result message rather than replacing it.
        if (skippedByLimit > 0) {
            snackbarHostState.showSnackbar(
                context.getString(R.string.vault_import_limit_fmt, skippedByLimit),
            )
        }
    }.onFailure { error ->
        snackbarHostState.showSnackbar(
            when (error.message) {
                "read-null" -> context.getString(R.string.vault_import_permission)
                else -> context.getString(R.string.vault_import_failed)
            },
        )
    }
}
