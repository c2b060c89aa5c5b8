/*
 * Reads a password export from a picked file, parses it and fills preview state, using the merged
 * snapshot here only to count additions. Text starting with '[' goes to the JSON parser; other
 * text tries CSV first, then JSON. The vault's current size and the plan limit cap how many
 * entries are kept. On failure the preview is cleared and a snackbar explains why.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.premium.vaultPasswordLimit
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.mergePasswordsIntoSnapshot
import com.veldevan.privacypro.data.vault.parsePasswordsCsv
import com.veldevan.privacypro.data.vault.parsePasswordsJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.importVaultFile(
    snackbarHostState: SnackbarHostState,
    context: Context,
    uri: Uri,
    items: MutableState<List<VaultPasswordEntry>>,
    added: MutableIntState,
    skipped: MutableIntState,
    visible: MutableState<Boolean>,
) {
    runCatching {
        // A null read becomes an exception with message "read-null", which onFailure maps to the
        // permission message.
        val content = withContext(Dispatchers.IO) {
            readImportContent(context, uri)
        } ?: error("read-null")

        val incoming = if (content.trimStart().startsWith('[')) {
            parsePasswordsJson(content)
        } else {
            parsePasswordsCsv(content).ifEmpty { parsePasswordsJson(content) }
        }
        if (incoming.isEmpty()) {
            snackbarHostState.showSnackbar(context.getString(R.string.vault_import_empty))
            // Returning from runCatching counts as success, so the preview state is left as it
            // was.
            return@runCatching
        }
        val current = withContext(Dispatchers.IO) {
            loadVaultSnapshot(context)
        }
        val limit = vaultPasswordLimit(context)
        // Limit 50 with 48 stored gives 2; an over-full vault gives 0, not a negative count.
        val remaining = (limit - current.passwords.size).coerceAtLeast(0)
        // take keeps the first entries in file order.
        val allowed = if (incoming.size > remaining) incoming.take(remaining) else incoming
        val merged = mergePasswordsIntoSnapshot(current, allowed)
        items.value = allowed
        // Counted by size difference, so anything the merge does not add is counted as skipped,
        // e.g. 2 allowed of 5 with one not added gives added 1, skipped 4.
        added.intValue = merged.passwords.size - current.passwords.size
        skipped.intValue = incoming.size - added.intValue
        // Set last, after the list and both counts.
        visible.value = true
    }.onFailure { error ->
        clearVaultImportPreview(visible, added, skipped, items)
        snackbarHostState.showSnackbar(
            when (error.message) {
                "read-null" -> context.getString(R.string.vault_import_permission)
                else -> context.getString(R.string.vault_import_failed)
            },
        )
    }
}
