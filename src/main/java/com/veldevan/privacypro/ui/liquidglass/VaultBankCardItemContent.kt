/*
 * Implements lazy-list item content as a function object that receives a scope, an index, a
 * Composer and change flags. For the entry at that index, it reads the reveal flag from a map
 * keyed by card id. It then builds nine callbacks from helper actions and hands them, with the
 * card, to BankCardCard. The copy callbacks share the clipboard, message state, context, scope and
 * clipboard-clear setting. The edit, folder-pick and delete callbacks receive the matching target
 * state holder.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.veldevan.privacypro.data.vault.VaultBankCardEntry

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the row callbacks capture, so one instance serves every index of items.
 */
class VaultBankCardItemContent(
    private val items: List<VaultBankCardEntry>,
    private val revealState: SnapshotStateMap<String, Boolean>,
    private val systemClipboard: ClipboardManager,
    private val message: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val clipboardClearEnabled: Boolean,
    private val editingCard: MutableState<VaultBankCardEntry?>,
    private val folderPickCardTarget: MutableState<VaultBankCardEntry?>,
    private val deleteCardTarget: MutableState<VaultBankCardEntry?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * index must lie within items, or get throws IndexOutOfBoundsException; scope and changed are
     * not read.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val item = items.get(index)
        // This replace group holds the row's cached callbacks so they line up between
        // recompositions; it must be paired with endReplaceGroup below.
        composer.startReplaceGroup(-2045932579)
        // A card with no key in revealState counts as hidden, because null == true is false.
        val revealed = revealState.get(item.id) == true
        // Each action is remembered and only rebuilt when one of its captured values changes.
        val reveal = composer.cache(composer.changedInstance(item)) {
            toggleRevealAction(state = revealState, entry = item)
        }
        // The key ORs six change checks, so a change in any one input rebuilds the action. Expiry,
        // CVV and holder use the same six checks in another order, which makes no difference to
        // or.
        val copyNumber = composer.cache(
            composer.changedInstance(item) or composer.changedInstance(systemClipboard) or
                composer.changed(message) or composer.changedInstance(context) or
                composer.changedInstance(coroutineScope) or composer.changed(clipboardClearEnabled)
        ) {
            copyNumberAction(item = item, context = context, coroutineScope = coroutineScope, systemClipboard = systemClipboard, clipboardClearEnabled = clipboardClearEnabled, message = message)
        }
        val copyExpiry = composer.cache(
            composer.changedInstance(systemClipboard) or composer.changed(message) or
                composer.changedInstance(context) or composer.changedInstance(coroutineScope) or
                composer.changedInstance(item) or composer.changed(clipboardClearEnabled)
        ) {
            copyExpiryAction(item = item, context = context, coroutineScope = coroutineScope, systemClipboard = systemClipboard, clipboardClearEnabled = clipboardClearEnabled, message = message)
        }
        val copyCvv = composer.cache(
            composer.changedInstance(systemClipboard) or composer.changed(message) or
                composer.changedInstance(context) or composer.changedInstance(coroutineScope) or
                composer.changedInstance(item) or composer.changed(clipboardClearEnabled)
        ) {
            copyCvvAction(item = item, context = context, coroutineScope = coroutineScope, systemClipboard = systemClipboard, clipboardClearEnabled = clipboardClearEnabled, message = message)
        }
        val copyHolder = composer.cache(
            composer.changedInstance(systemClipboard) or composer.changed(message) or
                composer.changedInstance(context) or composer.changedInstance(coroutineScope) or
                composer.changedInstance(item) or composer.changed(clipboardClearEnabled)
        ) {
            copyHolderAction(item = item, context = context, coroutineScope = coroutineScope, systemClipboard = systemClipboard, clipboardClearEnabled = clipboardClearEnabled, message = message)
        }
        // edit, pickFolder and requestDelete are keyed on item alone, so their target state
        // holders are not part of the rebuild check.
        val edit = composer.cache(composer.changedInstance(item)) {
            editCardAction(item = item, editingCard = editingCard)
        }
        val pickFolder = composer.cache(composer.changedInstance(item)) {
            pickFolderAction(item = item, folderPickCardTarget = folderPickCardTarget)
        }
        // Details needs context as well as the item, so a change in either rebuilds it.
        val openDetails = composer.cache(composer.changedInstance(context) or composer.changedInstance(item)) {
            openDetailsAction(item = item, context = context)
        }
        val requestDelete = composer.cache(composer.changedInstance(item)) {
            requestDeleteAction(item = item, deleteCardTarget = deleteCardTarget)
        }
        // After the named callbacks, the composer, VaultBankCardEntry.$stable and 0 are passed
        // positionally as the trailing arguments.
        BankCardCard(
            card = item,
            revealed = revealed,
            onToggleReveal = reveal,
            onCopyNumber = copyNumber,
            onCopyExpiry = copyExpiry,
            onCopyCvv = copyCvv,
            onCopyHolder = copyHolder,
            onEdit = edit,
            onPickFolder = pickFolder,
            onOpenDetails = openDetails,
            onRequestDelete = requestDelete,
            composer,
            VaultBankCardEntry.`$stable`,
            0
        )
        // Closes the group opened before the reads; a path that skipped this call would leave the
        // composer's groups unbalanced.
        composer.endReplaceGroup()
    }
}
