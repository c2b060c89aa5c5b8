/*
 * Saves the password form either as an edit of an existing entry or as a new entry. It then
 * refreshes the snapshot, closes the sheet, clears the editing target and posts a saved message.
 * Because this is a suspend callback, the store call and the refresh finish before any UI state is
 * reset.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultPassword
import com.veldevan.privacypro.data.vault.updateVaultPassword

import kotlinx.coroutines.CoroutineScope

internal class SaveVaultPasswordAction(
    private val editing: VaultPasswordEntry?,
    private val context: Context,
    private val titleState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val websiteState: MutableState<String>,
    private val sheetFolderIdState: MutableState<String?>,
    private val snapshotState: MutableState<VaultSnapshot>,
    private val addPasswordSheetState: MutableState<Boolean>,
    private val editingPasswordState: MutableState<VaultPasswordEntry?>,
    private val messageState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A non-null entry given at construction selects an update by its id, and null selects an
        // add. Title, username and website are trimmed, but the password is passed exactly as
        // typed, so any spaces in it are kept.
        if (editing != null) {
            updateVaultPassword(
                context,
                editing.id,
                titleState.value.trim(),
                usernameState.value.trim(),
                passwordState.value,
                websiteState.value.trim(),
                sheetFolderIdState.value,
            )
        } else {
            addVaultPassword(
                context,
                titleState.value.trim(),
                usernameState.value.trim(),
                passwordState.value,
                websiteState.value.trim(),
                sheetFolderIdState.value,
            )
        }
        // This runs only after the write returns. If the write throws, this step and the resets
        // below are skipped, and the sheet stays open with its input.
        refreshSnapshot(context, snapshotState)
        addPasswordSheetState.value = false
        editingPasswordState.value = null
        messageState.value = context.getString(R.string.vault_saved)
    }
}
