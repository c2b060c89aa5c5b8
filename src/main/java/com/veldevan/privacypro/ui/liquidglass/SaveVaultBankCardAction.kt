/*
 * Saves a bank card from the card sheet's field states. It updates the entry given at
 * construction, or adds a new card when there is none. Both paths send the same normalized values.
 * After a save it refreshes the snapshot, closes the sheet, clears the edit target and posts a
 * saved message.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultBankCard
import com.veldevan.privacypro.data.vault.updateVaultBankCard

/**
 * editing is fixed when the object is built, so the choice between add and update ignores later
 * changes to editingCardState. That state is only written here, and it is cleared after a save.
 */
internal class SaveVaultBankCardAction(private val editing: VaultBankCardEntry?, private val context: Context, private val labelState: MutableState<String>, private val holderState: MutableState<String>, private val last4State: MutableState<String>, private val expiryState: MutableState<String>, private val selectedBrandNameState: MutableState<String?>, private val binPrefState: MutableState<String>, private val cardNumberState: MutableState<String>, private val cvvState: MutableState<String>, private val sheetFolderIdState: MutableState<String?>, private val snapshotState: MutableState<VaultSnapshot>, private val addCardSheetState: MutableState<Boolean>, private val editingCardState: MutableState<VaultBankCardEntry?>, private val messageState: MutableState<String?>) {
    /**
     * Must be called from a coroutine. Each step after the save call runs only if the save returns
     * without throwing.
     */
    suspend operator fun invoke() {
      if (editing != null) {
                        // The existing entry's id selects the card to update. Label, holder name
                        // and expiry are trimmed, but last4, BIN prefix, number and CVV pass
                        // through exactly as typed. A missing brand selection becomes "OTHER".
                        updateVaultBankCard(
                            context = context,
                            id = editing.id,
                            label = labelState.value.trim(),
                            holderName = holderState.value.trim(),
                            last4 = last4State.value,
                            expiry = expiryState.value.trim(),
                            brand = selectedBrandNameState.value ?: "OTHER",
                            binPrefix = binPrefState.value,
                            number = cardNumberState.value,
                            cvv = cvvState.value,
                            folderId = sheetFolderIdState.value
                        )
                    } else {
                        // Takes the same arguments as the update path except the id, so new and
                        // edited cards are normalized the same way.
                        addVaultBankCard(
                            context = context,
                            label = labelState.value.trim(),
                            holderName = holderState.value.trim(),
                            last4 = last4State.value,
                            expiry = expiryState.value.trim(),
                            brand = selectedBrandNameState.value ?: "OTHER",
                            binPrefix = binPrefState.value,
                            number = cardNumberState.value,
                            cvv = cvvState.value,
                            folderId = sheetFolderIdState.value
                        )
                    }
                    refreshSnapshot(context, snapshotState)
                    // The sheet closes and editingCardState clears only after refreshSnapshot
                    // returns. If an earlier step throws, the form and its edit target are left in
                    // place.
                    addCardSheetState.value = false
                    editingCardState.value = null
                    messageState.value = context.getString(R.string.vault_saved)
    }
}
