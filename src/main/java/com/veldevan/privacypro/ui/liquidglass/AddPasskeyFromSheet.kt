/*
 * Trims the add-passkey sheet's text fields and stores a new passkey through addVaultPasskey, then
 * switches to the main dispatcher to call savePasskey. The sheet states are only read here and are
 * never cleared or written. addVaultPasskey runs on whatever dispatcher the caller is using. The
 * folder id, which may be null, is passed on untouched.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultPasskey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the passkey typed into the sheet, then hands the pk* states and message to
 * savePasskey on the main thread.
 */
internal suspend fun addPasskeyFromSheet(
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
    sheetFolderId: MutableState<String?>,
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
    message: MutableState<String?>
) {
    // The trimmed id is not checked for blankness here, so an id of only spaces still reaches
    // addVaultPasskey.
    val rn = sheetRpId.value.trim()
    // A blank name falls back to the id, so an id of "  example.com " with an empty name gives
    // "example.com" for both values.
    val rnName = sheetRpName.value.trim().ifBlank { rn }
    val un = sheetUserName.value.trim()
    // A display name works the same way: user "user1" with a blank display name is stored with
    // "user1" as its display name.
    val uDis = sheetUserDisplay.value.trim().ifBlank { un }
    // Sign count and creation time are left at their defaults
    addVaultPasskey(
        context,
        rn,
        rnName,
        un,
        uDis,
        sheetUserHandle.value.trim(),
        sheetCredentialId.value.trim(),
        sheetPublicKey.value.trim(),
        aaguidBase64 = sheetAaguid.value.trim(),
        synced = sheetSynced.value,
        discoverable = sheetDiscoverable.value,
        note = sheetNote.value.trim(),
        folderId = sheetFolderId.value,
    )
    // Runs only after addVaultPasskey returns. If that call throws, savePasskey is never
    // reached.
    withContext(Dispatchers.Main) {
        // savePasskey receives the pk* states, snapshot, sheet flag and message, and none of the
        // trimmed sheet values computed above.
        savePasskey(
            context, snapshot, addPasskeySheet, pkRpId, pkRpName, pkUserName, pkUserDisplay, pkUserHandle,
            pkCredentialId, pkPublicKey, pkAaguid, pkSynced, pkDiscoverable, pkNote, pkFolderId,
            pkPwReveal, message          )
    }
}
