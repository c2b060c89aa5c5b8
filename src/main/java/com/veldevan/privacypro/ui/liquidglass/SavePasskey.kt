/*
 * Finishes the add-passkey flow on the UI side. It reloads the shared vault snapshot, closes the
 * sheet, puts every passkey field back to its starting value and posts the saved message. Nothing
 * is written to the vault here, so the refresh shows only a passkey already stored when this runs.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultSnapshot

// =============================================================================
// SECTION: Save vault passkey
//
// Refreshes the snapshot and resets the passkey sheet.
// =============================================================================
internal fun savePasskey(
    context: Context,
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
    pkFolderId: MutableState<String?>,
    pkPwReveal: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    refreshSnapshot(context, snapshot)
    addPasskeySheet.value=false
    pkRpId.value=""
    pkRpName.value=""
    pkUserName.value=""
    pkUserDisplay.value=""
    pkUserHandle.value=""
    pkCredentialId.value=""
    pkPublicKey.value=""
    pkAaguid.value=""
    pkSynced.value=false
    // Discoverable resets to true, unlike the other flags, so each new sheet starts with that
    // option on.
    pkDiscoverable.value=true
    pkNote.value=""
    // A null folder id means the next passkey starts with no folder chosen.
    pkFolderId.value=null
    pkPwReveal.value=false
    message.value=context.getString(R.string.vault_passkey_saved)
}
