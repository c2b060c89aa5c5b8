/*
 * Saves the add or edit card sheet as a suspending action. It reads every form field from its
 * MutableState, writes either an update or a new card, then resets the sheet. The choice rests
 * only on editing: a non-null card is updated under its id, and null adds a new one. After the
 * write, refreshSnapshot is given snapshotState, then the sheet and edit target are cleared and a
 * saved message is set, in that order.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultBankCard
import com.veldevan.privacypro.data.vault.updateVaultBankCard
import kotlinx.coroutines.CoroutineScope

internal class SaveBankCardAction(
    private val editing: VaultBankCardEntry?,
    private val context: Context,
    private val labelState: MutableState<String>,
    private val holderState: MutableState<String>,
    private val last4State: MutableState<String>,
    private val expiryState: MutableState<String>,
    private val selectedBrandNameState: MutableState<String?>,
    private val binPrefState: MutableState<String>,
    private val cardNumberState: MutableState<String>,
    private val cvvState: MutableState<String>,
    private val sheetFolderIdState: MutableState<String?>,
    private val snapshotState: MutableState<VaultSnapshot>,
    private val addCardSheetState: MutableState<Boolean>,
    private val editingCardState: MutableState<VaultBankCardEntry?>,
    private val messageState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Label, holder and expiry are trimmed, while last4, BIN prefix, number and CVV are passed
        // exactly as typed. For example, a holder typed as "  ab " is saved as "ab".
        if (editing != null) {
            updateVaultBankCard(
                context,
                editing.id,
                labelState.value.trim(),
                holderState.value.trim(),
                last4State.value,
                expiryState.value.trim(),
                // No brand selected is stored as OTHER
                selectedBrandNameState.value ?: "OTHER",
                binPrefState.value,
                cardNumberState.value,
                cvvState.value,
                sheetFolderIdState.value,
            )
        } else {
            addVaultBankCard(
                context,
                label = labelState.value.trim(),
                holderName = holderState.value.trim(),
                last4 = last4State.value,
                expiry = expiryState.value.trim(),
                brand = selectedBrandNameState.value ?: "OTHER",
                binPrefix = binPrefState.value,
                number = cardNumberState.value,
                cvv = cvvState.value,
                folderId = sheetFolderIdState.value,
            )
        }
        // If the add or update call throws, this line and the resets below never run, so the sheet
        // stays open with its fields intact.
        refreshSnapshot(context, snapshotState)
        addCardSheetState.value = false
        editingCardState.value = null
        messageState.value = context.getString(R.string.vault_saved)
    }
}
