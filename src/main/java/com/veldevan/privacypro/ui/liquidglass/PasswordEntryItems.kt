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
    // Entries missing from revealState count as hidden. The mask is at least 8 bullets, so a
    // 5-character password shows 8 and a 12-character one shows 12; very short passwords do not
    // show their exact length.
    val displayPassword = if (revealed) entry.password else "•".repeat(entry.password.length.coerceAtLeast(8))
    // Keyed on revealed so the action is rebuilt with the current flag after every toggle, instead
    // of holding the value from the first composition.
    val onToggleReveal = remember(entry, revealed) { revealToggleAction(revealState, entry, revealed) }
    // The action is built without the entry, so it is shared across recompositions of this item
    // until the clipboard, message, context or scope changes.
    val onCopyPassword = remember(systemClipboard, messageDelegate, context, coroutineScope) {
        copyPasswordAction(context, coroutineScope, systemClipboard, clipboardClearEnabled, messageDelegate)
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
        passkeySheetAction(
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
    // Items are keyed by id, so this slot survives edits to the entry; keying each action on entry
    // rebuilds it when the entry's contents change, so it never acts on an old copy.
    val onEditPassword = remember(entry) { editPasswordAction(entry, editingPasswordDelegate) }
    val onOpenEntry = remember(entry, context) { openEntryAction(entry, context) }
    val onRequestDelete = remember(entry) { requestDeleteAction(entry, deletePasswordTargetDelegate) }
    val onRequestFolderPick = remember(entry) { requestFolderPickAction(entry, folderPickPasswordTargetDelegate) }
    val onShareEntry = remember(entry, context) { shareEntryAction(entry, context) }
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

/** The reveal toggle of one password row: writes the inverse of [revealed]. */
internal fun revealToggleAction(
    revealState: SnapshotStateMap<String, Boolean>,
    entry: VaultPasswordEntry,
    revealed: Boolean,
): () -> Unit = ToggleRevealAction(revealState, entry, revealed)

/** Copies the text it is given (the password, or the username from the row menu). */
internal fun copyPasswordAction(
    context: Context,
    coroutineScope: CoroutineScope,
    systemClipboard: ClipboardManager,
    clipboardClearEnabled: Boolean,
    message: MutableState<String?>,
): (String) -> Unit = CopyVaultPasswordAction(context, coroutineScope, systemClipboard, clipboardClearEnabled, message)

/** Fills the passkey form from a password row and opens the passkey sheet. */
internal fun passkeySheetAction(
    entry: VaultPasswordEntry,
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
    addPasskeySheet: MutableState<Boolean>,
): () -> Unit = PasskeyPrefillAction(
    entry, pkRpId, pkRpName, pkUserName, pkUserDisplay, pkUserHandle, pkCredentialId, pkPublicKey,
    pkAaguid, pkSynced, pkDiscoverable, pkNote, pkFolderId, pkPwReveal, addPasskeySheet,
)

/** Makes [entry] the password the edit sheet opens on. */
internal fun editPasswordAction(entry: VaultPasswordEntry, editingPassword: MutableState<VaultPasswordEntry?>): () -> Unit =
    PasswordEditAction(entry, editingPassword)

/** Opens the entry's website in the browser. */
internal fun openEntryAction(entry: VaultPasswordEntry, context: Context): () -> Unit = OpenWebsiteAction(entry, context)

/** Asks for the delete confirmation of [entry]. */
internal fun requestDeleteAction(entry: VaultPasswordEntry, deletePasswordTarget: MutableState<VaultPasswordEntry?>): () -> Unit =
    PasswordDeleteAction(entry, deletePasswordTarget)

/** Opens the move-to-folder picker for [entry]. */
internal fun requestFolderPickAction(entry: VaultPasswordEntry, folderPickPasswordTarget: MutableState<VaultPasswordEntry?>): () -> Unit =
    PasswordFolderPickAction(entry, folderPickPasswordTarget)

/** Shares [entry] through the system share sheet. */
internal fun shareEntryAction(entry: VaultPasswordEntry, context: Context): () -> Unit = SharePasswordAction(entry, context)
