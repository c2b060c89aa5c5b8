/*
 * Fills the add-passkey form from an existing password entry and then opens that sheet. The site,
 * title, username and folder carry over from the entry. Every credential-specific field is
 * cleared, and the flags are reset to fixed defaults.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import kotlin.text.trim

internal class PasskeyPrefillAction(
    private val entry: VaultPasswordEntry,
    private val pkRpIdState: MutableState<String>,
    private val pkRpNameState: MutableState<String>,
    private val pkUserNameState: MutableState<String>,
    private val pkUserDisplayState: MutableState<String>,
    private val pkUserHandleState: MutableState<String>,
    private val pkCredentialIdState: MutableState<String>,
    private val pkPublicKeyState: MutableState<String>,
    private val pkAaguidState: MutableState<String>,
    private val pkSyncedState: MutableState<Boolean>,
    private val pkDiscoverableState: MutableState<Boolean>,
    private val pkNoteState: MutableState<String>,
    private val pkFolderIdState: MutableState<String?>,
    private val pkPwRevealState: MutableState<Boolean>,
    private val addPasskeySheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pkRpIdState.value = entry.website.trim()
        // This reads the rpId state written on the line above, so it must stay after that line.
        // For example, a blank title with the website " example.org " gives the name
        // "example.org".
        pkRpNameState.value = entry.title.ifBlank { pkRpIdState.value }
        pkUserNameState.value = entry.username
        pkUserDisplayState.value = entry.title
        // The user handle, credential ID, public key, AAGUID and note are emptied, so no values
        // from an earlier use of the form remain.
        pkUserHandleState.value = ""
        pkCredentialIdState.value = ""
        pkPublicKeyState.value = ""
        pkAaguidState.value = ""
        // The flags reset to fixed defaults: not synced, discoverable, and password hidden.
        pkSyncedState.value = false
        pkDiscoverableState.value = true
        pkNoteState.value = ""
        pkFolderIdState.value = entry.folderId
        pkPwRevealState.value = false
        // Showing the sheet is the final step, taken after all form states are set.
        addPasskeySheetState.value = true
    }
}
