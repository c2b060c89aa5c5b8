/*
 * Seeds the add-passkey form from an existing password entry and then opens the sheet. Website,
 * title and username carry over, the folder is copied, and the passkey-only fields are reset to
 * blanks and defaults. As a result, values left over from an earlier form are replaced.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class PrefillPasskeyFormAction(
    private val password: VaultPasswordEntry,
    private val rpIdState: MutableState<String>,
    private val rpNameState: MutableState<String>,
    private val userNameState: MutableState<String>,
    private val userDisplayState: MutableState<String>,
    private val userHandleState: MutableState<String>,
    private val credentialIdState: MutableState<String>,
    private val publicKeyState: MutableState<String>,
    private val aaguidState: MutableState<String>,
    private val syncedState: MutableState<Boolean>,
    private val discoverableState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val folderIdState: MutableState<String?>,
    private val pwRevealState: MutableState<Boolean>,
    private val addPasskeySheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The relying-party id is the trimmed website, so " example.org " becomes "example.org".
        // It must be set before the name below, which reads it back.
        setPkRpId(rpIdState, password.website.trim())
        // A blank title falls back to the rp id just written. For example, a title of "  " with
        // website "example.org" gives the name read back from that state.
        setPkRpName(
            rpNameState,
            if (password.title.isBlank()) readPkRpId(rpIdState) else password.title,
        )
        setPkUserName(userNameState, password.username)
        setPkUserDisplay(userDisplayState, password.title)
        // Clear the passkey-specific fields.
        setPkUserHandle(userHandleState, "")
        setPkCredentialId(credentialIdState, "")
        setPkPublicKey(publicKeyState, "")
        setPkAaguid(aaguidState, "")
        setPkSynced(syncedState, false)
        setPkDiscoverable(discoverableState, true)
        setPkNote(noteState, "")
        // Keep the new passkey on the same folder as its host password.
        setPkFolderId(folderIdState, password.folderId)
        setPkPwReveal(pwRevealState, false)
        // Opening the sheet is the last step, so every field has already been written when the
        // flag turns true.
        setAddPasskeySheet(addPasskeySheetState, true)
    }
}
