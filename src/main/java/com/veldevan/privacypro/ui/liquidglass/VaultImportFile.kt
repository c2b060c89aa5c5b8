/*
 * Reads a user-picked password file off the main thread, parses it, and fills preview state with
 * how many entries a merge into the current vault would add or skip. The merged snapshot is only
 * counted here and is not stored. Any error clears the preview and shows a snackbar.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.mergePasswordsIntoSnapshot
import com.veldevan.privacypro.data.vault.parsePasswordsCsv
import com.veldevan.privacypro.data.vault.parsePasswordsJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun vaultImportFile(
    snackbarHostState: SnackbarHostState,
    context: Context,
    uri: Uri,
    previewItems: MutableState<List<VaultPasswordEntry>>,
    previewAdded: MutableIntState,
    previewSkipped: MutableIntState,
    previewVisible: MutableState<Boolean>,
) {
    try {
        // A null read means the file could not be opened, reported as a permission problem below
        val content = withContext(Dispatchers.IO) { readImportContent(context, uri) } ?: throw IllegalStateException("read-null")
        // Content whose first non-blank character is '[' is parsed as JSON; anything else is tried
        // as CSV first, then as JSON if CSV yields no entries.
        val entries = if (content.trimStart().startsWith('[')) parsePasswordsJson(content) else parsePasswordsCsv(content).ifEmpty { parsePasswordsJson(content) }
        if (entries.isEmpty()) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_import_empty))
            return
        }
        val current = withContext(Dispatchers.IO) { loadVaultSnapshot(context) }
        val updated = mergePasswordsIntoSnapshot(current, entries)
        previewItems.value = entries
        // Added is how much the password list grew in the merge, and skipped is the rest: 10
        // stored, 4 imported and 12 after the merge give 2 added and 2 skipped.
        previewAdded.intValue = updated.passwords.size - current.passwords.size
        previewSkipped.intValue = entries.size - previewAdded.intValue
        previewVisible.value = true
    } catch (t: Throwable) {
        // Clearing first keeps a preview from an earlier import from staying visible after this
        // one fails.
        clearVaultImportPreview(previewVisible, previewAdded, previewSkipped, previewItems)
        val message = when {
            t.message == "read-null" -> context.getString(R.string.vault_import_permission)
            else -> context.getString(R.string.vault_import_failed)
        }
        snackbarHostState.showSnackbar(message)
    }
}
