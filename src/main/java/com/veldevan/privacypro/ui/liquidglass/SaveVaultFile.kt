/*
 * Stores a picked file in the vault, then updates the UI. As a suspend function, it runs
 * addVaultFile on whatever dispatcher the caller uses, and it moves only the state changes onto
 * the main thread.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// =============================================================================
// Save vault file — stores the picked file via addVaultFile(...), then updates
// the UI state on the main thread.
// =============================================================================
internal suspend fun saveVaultFile(
    context: Context,
    filename: String,
    uri: String,
    mime: String,
    sizeBytes: Long,
    label: MutableState<String>,
    encrypted: MutableState<Boolean>,
    note: MutableState<String>,
    sheetFolderId: MutableState<String?>,
    snapshot: MutableState<VaultSnapshot>,
    addFileSheet: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Filename, URI, MIME type and size arrive as plain values rather than sheet state and pass
    // through untrimmed. Only the label and note are trimmed.
    addVaultFile(
        context,
        label=label.value.trim(),
        filename=filename,
        contentUri=uri,
        mimeType=mime,
        sizeBytes=sizeBytes,
        encrypted=encrypted.value,
        note=note.value.trim(),
        folderId=sheetFolderId.value,
    )
    // Compose state and the pending pick are changed only inside this main-thread block.
    withContext(Dispatchers.Main) {
        // Clearing the pending pick drops the file used for this save, so a later sheet starts
        // without it.
        pendingFilePick=null
        refreshSnapshot(context, snapshot)
        addFileSheet.value=false
        message.value=context.getString(R.string.vault_saved)
    }
}
