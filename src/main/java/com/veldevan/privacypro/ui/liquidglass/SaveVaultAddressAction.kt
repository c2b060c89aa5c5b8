/*
 * Saves a new vault address from the form's field states. invoke trims each text field and passes
 * the values, with the chosen folder, to addVaultAddress. Then it refreshes the snapshot, closes
 * the add-address sheet and posts a saved message.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultAddress

/**
 * Keeps only references to states owned by the caller and copies no values, so invoke reads
 * whatever the fields hold when it runs.
 */
internal class SaveVaultAddressAction(private val context: Context, private val labelState: MutableState<String>, private val recipientState: MutableState<String>, private val street1State: MutableState<String>, private val street2State: MutableState<String>, private val cityState: MutableState<String>, private val regionState: MutableState<String>, private val postalState: MutableState<String>, private val countryState: MutableState<String>, private val sheetFolderIdState: MutableState<String?>, private val snapshotState: MutableState<VaultSnapshot>, private val addAddressSheetState: MutableState<Boolean>, private val messageState: MutableState<String?>) {
    suspend operator fun invoke() {
      // Each text field is trimmed, so "  Home " is stored as "Home". The folder id may be null
      // and goes through as is. regionState supplies the state argument.
      addVaultAddress(
                        context = context,
                        label = labelState.value.trim(),
                        recipient = recipientState.value.trim(),
                        street1 = street1State.value.trim(),
                        street2 = street2State.value.trim(),
                        city = cityState.value.trim(),
                        state = regionState.value.trim(),
                        postal = postalState.value.trim(),
                        country = countryState.value.trim(),
                        folderId = sheetFolderIdState.value
                    )
                    // This line runs only after addVaultAddress returns. If the save throws, the
                    // sheet stays open and no message is set.
                    refreshSnapshot(context, snapshotState)
                    addAddressSheetState.value = false
                    messageState.value = context.getString(R.string.vault_saved)
    }
}
