/*
 * Persists a passkey typed into the add-passkey sheet, then hands the follow-up UI work to
 * afterPasskeySaved on the main thread. Values are read from the sheet* states, trimmed and passed
 * to addVaultPasskey. Only after that call returns does control switch to Dispatchers.Main, where
 * afterPasskeySaved receives the snapshot, a dismiss lambda and the separate pk* states.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultPasskey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the passkey entered in the sheet, then resets the add-passkey form on the main thread.
 */
internal suspend fun saveSheetPasskey(
    context: Context,
    sheetRpId: MutableState<String>,
    sheetRpName: MutableState<String>,
    sheetUserName: MutableState<String>,
    sheetUserDisplay: MutableState<String>,
    sheetUserHandle: MutableState<String>,
    sheetCredentialId: MutableState<String>,
    sheetPublicKey: MutableState<String>,
    sheetAaguid: MutableState<String>,
    sheetSynced: MutableState<Boolean>,
    sheetDiscoverable: MutableState<Boolean>,
    sheetNote: MutableState<String>,
    sheetFolderId: MutableState<String>,
    snapshot: MutableState<VaultSnapshot>,
    addPasskeySheet: MutableState<Boolean>,
    pkRpId: MutableState<String>,
    pkRpName: MutableState<String>,
    pkUserName: MutableState<String>,
    pkUserDisplay: MutableState<String>,
    pkUserHandle: MutableState<String>,
    pkCredentialId: MutableState<String>,
    pkPublicKey: MutableState<String>,
    pkAaguid: MutableState<String>,
    pkSynced: MutableState<Boolean>,
    pkDiscoverable: MutableState<Boolean>,
    pkNote: MutableState<String>,
    pkFolderId: MutableState<String>,
    pkPwReveal: MutableState<Boolean>,
    message: MutableState<String>
) {
    val rpId = sheetRpId.value.trim()
    // A blank display name falls back to the trimmed relying-party id, so "  " with id " a.b "
    // stores "a.b" for both.
    val rpName = sheetRpName.value.trim().ifBlank { sheetRpId.value.trim() }
    val userName = sheetUserName.value.trim()
    // Same fallback for the user: a blank display name takes the trimmed user name.
    val userDisplay = sheetUserDisplay.value.trim().ifBlank { sheetUserName.value.trim() }
    // If this call throws, the exception skips the main-thread step below, so the sheet stays open
    // and its fields keep their values; folderId is passed untrimmed.
    addVaultPasskey(
        context = context,
        rpId = rpId,
        rpName = rpName,
        userName = userName,
        userDisplay = userDisplay,
        userHandle = sheetUserHandle.value.trim(),
        credentialIdBase64 = sheetCredentialId.value.trim(),
        publicKeyCoseBase64 = sheetPublicKey.value.trim(),
        aaguid = sheetAaguid.value.trim(),
        synced = sheetSynced.value,
        discoverable = sheetDiscoverable.value,
        note = sheetNote.value.trim(),
        folderId = sheetFolderId.value
    )
    // The follow-up writes Compose MutableState, so it runs on Main, and only after the save above
    // has finished.
    withContext(Dispatchers.Main) {
        // Closing the sheet is passed as a lambda that sets addPasskeySheet to false; the sheet*
        // states are not handed on.
        afterPasskeySaved(
            context = context,
            snapshot = snapshot,
            pkDismiss = { addPasskeySheet.value = false },
            pkRpId = pkRpId, pkRpName = pkRpName, pkUserName = pkUserName,
            pkUserDisplay = pkUserDisplay, pkUserHandle = pkUserHandle,
            pkCredentialId = pkCredentialId, pkPublicKey = pkPublicKey, pkAaguid = pkAaguid,
            pkSynced = pkSynced, pkDiscoverable = pkDiscoverable,
            pkNote = pkNote, pkFolderId = pkFolderId, pkPwReveal = pkPwReveal, message = message
        )
    }
}
