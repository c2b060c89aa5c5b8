/*
 * Stores a new vault address from the sheet's fields, then updates the UI. addVaultAddress writes
 * the entry, refreshSnapshot reloads the shared snapshot so the entry appears, and the sheet
 * closes with a saved message. The write must come before the refresh, or the reload would miss
 * the new address.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultAddress

// =============================================================================
// Save vault address — calls addVaultAddress(...) with the trimmed sheet fields.
// =============================================================================
internal fun saveVaultAddress(
    context: Context,
    label: MutableState<String>,
    recipient: MutableState<String>,
    street1: MutableState<String>,
    street2: MutableState<String>,
    city: MutableState<String>,
    state: MutableState<String>,
    postal: MutableState<String>,
    country: MutableState<String>,
    sheetFolderId: MutableState<String?>,
    snapshot: MutableState<VaultSnapshot>,
    addAddressSheet: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Every text field is trimmed, so a field of only spaces is stored as an empty string. The
    // folder id passes through unchanged and may be null.
    addVaultAddress(
        context,
        label=label.value.trim(),
        recipient=recipient.value.trim(),
        street1=street1.value.trim(),
        street2=street2.value.trim(),
        city=city.value.trim(),
        state=state.value.trim(),
        postal=postal.value.trim(),
        country=country.value.trim(),
        folderId=sheetFolderId.value,
    )
    refreshSnapshot(context, snapshot)
    addAddressSheet.value=false
    message.value=context.getString(R.string.vault_saved)
}
