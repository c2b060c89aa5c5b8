/*
 * Adds one lazy-list item per vault password entry, keyed by entry id, and renders each through
 * PasswordEntryCard. For each item it reads that entry's reveal flag from the caller's shared map,
 * builds the text to show, and creates action objects that the card receives as callbacks. Each
 * action is wrapped in remember, so the card gets the same instance across recompositions until
 * one of its keys changes. The caller owns the reveal map and every MutableState holder and passes
 * them on to the actions.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import kotlinx.coroutines.CoroutineScope

// Emits one PasswordEntryCard per password entry; the password is masked unless the entry is
// revealed, and each card action is remembered per entry.
fun LazyListScope.PasswordEntryItems(
    items: List<VaultPasswordEntry>,
    revealState: SnapshotStateMap<String, Boolean>,
    systemClipboard: ClipboardManager,
    messageDelegate: MutableState<String?>,
    context: Context,
    coroutineScope: CoroutineScope,
    pkRpIdDelegate: MutableState<String>,
    pkRpNameDelegate: MutableState<String>,
    pkUserNameDelegate: MutableState<String>,
    pkUserDisplayDelegate: MutableState<String>,
    pkUserHandleDelegate: MutableState<String>,
    pkCredentialIdDelegate: MutableState<String>,
    pkPublicKeyDelegate: MutableState<String>,
    pkAaguidDelegate: MutableState<String>,
    pkSyncedDelegate: MutableState<Boolean>,
    pkDiscoverableDelegate: MutableState<Boolean>,
    pkNoteDelegate: MutableState<String>,
    pkFolderIdDelegate: MutableState<String?>,
    pkPwRevealDelegate: MutableState<Boolean>,
    addPasskeySheetDelegate: MutableState<Boolean>,
    clipboardClearEnabled: Boolean,
    editingPasswordDelegate: MutableState<VaultPasswordEntry?>,
    deletePasswordTargetDelegate: MutableState<VaultPasswordEntry?>,
    folderPickPasswordTargetDelegate: MutableState<VaultPasswordEntry?>,
) = items(items, key = { it.id }) { entry ->
    val revealed = revealState[entry.id] ?: false
    // The mask has one bullet per password character, but never fewer than 8. A 5-character
    // password shows 8 bullets, a 12-character one shows 12, and an empty one shows 8.
    val displayPassword = if (revealed) entry.password else "•".repeat(entry.password.length.coerceAtLeast(8))
    // Revealed is a key because the action captures the current flag. Without that key it would
    // keep the value from its first composition. An id that is missing from the map counts as
    // hidden.
    val onToggleReveal = remember(entry, revealed) { ToggleRevealAction(revealState, entry, revealed) }
    // The action is built without the entry, so it is shared across recompositions of this item
    // until the clipboard, message, context, scope or auto-clear setting changes.
    val onCopyPassword = remember(systemClipboard, messageDelegate, context, coroutineScope, clipboardClearEnabled) {
        // The action only gets the clipboard, context, scope, message holder and the auto-clear
        // flag, which are the same inputs used as its remember keys.
        CopyVaultPasswordAction(context, coroutineScope, systemClipboard, clipboardClearEnabled, messageDelegate)
    }
    // Open the Add/Edit Passkey sheet filled from this entry.
    val onOpenPasskeySheet = remember(
        entry,
        pkRpIdDelegate,
        pkRpNameDelegate,
        pkUserNameDelegate,
        pkUserDisplayDelegate,
        pkUserHandleDelegate,
        pkCredentialIdDelegate,
        pkPublicKeyDelegate,
        pkAaguidDelegate,
        pkSyncedDelegate,
        pkDiscoverableDelegate,
        pkNoteDelegate,
        pkFolderIdDelegate,
        pkPwRevealDelegate,
        addPasskeySheetDelegate,
    ) {
        // The action receives the entry plus all fifteen passkey and sheet holders. Any change to
        // the entry or to a holder instance rebuilds it.
        PasskeyPrefillAction(
            entry,
            pkRpIdDelegate,
            pkRpNameDelegate,
            pkUserNameDelegate,
            pkUserDisplayDelegate,
            pkUserHandleDelegate,
            pkCredentialIdDelegate,
            pkPublicKeyDelegate,
            pkAaguidDelegate,
            pkSyncedDelegate,
            pkDiscoverableDelegate,
            pkNoteDelegate,
            pkFolderIdDelegate,
            pkPwRevealDelegate,
            addPasskeySheetDelegate,
        )
    }
    // Keyed only on the entry, so a different editing holder passed in later is not picked up by
    // an already remembered action.
    val onEditPassword = remember(entry) { PasswordEditAction(entry, editingPasswordDelegate) }
    // Rebuilt when the entry or the context changes.
    val onOpenEntry = remember(entry, context) { OpenWebsiteAction(entry, context) }
    // Keyed only on the entry, like the edit action.
    val onRequestDelete = remember(entry) { PasswordDeleteAction(entry, deletePasswordTargetDelegate) }
    // Keyed only on the entry, like the edit action.
    val onRequestFolderPick = remember(entry) { PasswordFolderPickAction(entry, folderPickPasswordTargetDelegate) }
    // Rebuilt when the entry or the context changes.
    val onShareEntry = remember(entry, context) { SharePasswordAction(entry, context) }
    // The card receives both the masked or plain text and the reveal flag.
    PasswordEntryCard(
        entry = entry,
        displayPassword = displayPassword,
        isRevealed = revealed,
        onToggleReveal = onToggleReveal,
        onCopyPassword = onCopyPassword,
        onOpenPasskeySheet = onOpenPasskeySheet,
        onEditPassword = onEditPassword,
        onOpenEntry = onOpenEntry,
        onRequestDelete = onRequestDelete,
        onRequestFolderPick = onRequestFolderPick,
        onShareEntry = onShareEntry,
    )
}

