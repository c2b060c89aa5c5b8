/*
 * Imports one vault category from a content Uri on the IO dispatcher, then reports the item count
 * or the failure in a snackbar.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultDataCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun importVaultCategory(
    snackbarHostState: SnackbarHostState,
    context: Context,
    category: VaultDataCategory,
    uri: Uri,
) {
    // Exceptions thrown by the import or by the snackbar calls end up in outcome and are handled
    // below.
    val outcome = runCatching {
        val count = withContext(Dispatchers.IO) {
            importCategoryItems(context, category, uri)
        }
        if (count <= 0) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_import_result_none))
        } else {
            // Plural suffix for the format string: a count of 1 gives "" and 3 gives "s".
            val suffix = if (count == 1) "" else "s"
            snackbarHostState.showSnackbar(
                context.getString(R.string.vault_import_result_fmt, count, suffix),
            )
        }
    }
    outcome.exceptionOrNull()?.let { e ->
        val message = if (e.message == "read-null") {
            context.getString(R.string.vault_import_permission)
        } else {
            context.getString(R.string.vault_import_failed)
        }
        snackbarHostState.showSnackbar(message)
    }
}
