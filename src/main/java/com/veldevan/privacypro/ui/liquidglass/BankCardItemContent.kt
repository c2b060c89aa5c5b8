/*
 * Renders one bank card row of a lazy list: it takes the list item at the given index as a vault
 * bank card, checks whether that card's id is marked revealed, and passes BankCardCard the card
 * along with remembered action objects for each user gesture. The reveal map, message and the
 * edit, folder-pick and delete target holders belong to the caller and are shared across rows.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

internal class BankCardItemContent(
    private val items: List<Any>,
    private val revealState: SnapshotStateMap<String, Boolean>,
    private val systemClipboard: ClipboardManager,
    private val messageState: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val clipboardClearEnabled: Boolean,
    private val editingCardState: MutableState<VaultBankCardEntry?>,
    private val folderPickCardTargetState: MutableState<VaultBankCardEntry?>,
    private val deleteCardTargetState: MutableState<VaultBankCardEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The cast throws if the item at this index is not a VaultBankCardEntry, so the caller
            // must only send card indices here.
            val card = items[index] as VaultBankCardEntry
            // A missing id yields null, and null is not equal to true, so a card stays masked
            // until its id is explicitly set to true.
            val full = revealState[card.id] == true
            // Each action object is rebuilt only when one of its remember keys changes. The copy
            // actions list every value they capture, so toggling clipboard clearing produces new
            // actions. Edit, folder and delete are keyed only on the card and keep the state
            // holders they first captured.
            BankCardCard(
                entry = card,
                full = full,
                onToggleReveal = remember(card) { ToggleCardRevealAction(revealState, card) },
                onCopyCardNumber = remember(card, systemClipboard, messageState, context, coroutineScope, clipboardClearEnabled) {
                    CopyCardNumberAction(card, context, coroutineScope, systemClipboard, clipboardClearEnabled, messageState)
                },
                onCopyExpiry = remember(systemClipboard, messageState, context, coroutineScope, card, clipboardClearEnabled) {
                    CopyCardExpiryAction(card, context, coroutineScope, systemClipboard, clipboardClearEnabled, messageState)
                },
                onCopyCardholderName = remember(systemClipboard, messageState, context, coroutineScope, card, clipboardClearEnabled) {
                    CopyCardHolderAction(card, context, coroutineScope, systemClipboard, clipboardClearEnabled, messageState)
                },
                onCopyLast4 = remember(systemClipboard, messageState, context, coroutineScope, card, clipboardClearEnabled) {
                    CopyCardLast4Action(card, context, coroutineScope, systemClipboard, clipboardClearEnabled, messageState)
                },
                onEdit = remember(card) { EditCardAction(card, editingCardState) },
                onPickFolder = remember(card) { PickFolderForCardAction(card, folderPickCardTargetState) },
                onShare = remember(context, card) { ShareBankCardAction(card, context) },
                onDelete = remember(card) { SetDeleteCardTargetAction(card, deleteCardTargetState) },
            )
        }
    }
}
