/*
 * Composes one row of a lazy password list. It takes the row index, looks up the entry in items,
 * masks or shows the password according to revealState, builds the card's callbacks and passes
 * them all to PasswordEntryCard. Each callback is cached in a remembered slot and rebuilt only
 * when the values it captures report a change, so an unchanged row hands the card the same lambda
 * instances. Most callbacks write the entry, or reset values, into the shared MutableState holders
 * given to the constructor. Copy, open and share call helper functions instead.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope

/**
 * Item content for the password list: renders one [PasswordEntryCard] and wires its callbacks
 * to the vault screen state.
 */
class VaultPasswordItemContent(private val items: List<VaultPasswordEntry>,private val revealState: SnapshotStateMap<String, Boolean>,private val systemClipboard: ClipboardManager,private val message: MutableState<LocalizedString?>,private val context: Context,private val coroutineScope: CoroutineScope,private val pkRpId: MutableState<String>,private val pkRpName: MutableState<String>,private val pkUserName: MutableState<String>,private val pkUserDisplay: MutableState<String>,private val pkUserHandle: MutableState<String>,private val pkCredentialId: MutableState<String>,private val pkPublicKey: MutableState<String>,private val pkAaguid: MutableState<String>,private val pkSynced: MutableState<Boolean>,private val pkDiscoverable: MutableState<Boolean>,private val pkNote: MutableState<String>,private val pkFolderId: MutableState<String>,private val pkPwReveal: MutableState<Boolean>,private val addPasskeySheet: MutableState<VaultPasswordEntry?>,private val clipboardClearEnabled: Boolean,private val editingPassword: MutableState<VaultPasswordEntry?>,private val deletePasswordTarget: MutableState<VaultPasswordEntry?>,private val folderPickPasswordTarget: MutableState<VaultPasswordEntry?>):
    Function4<LazyItemScope, Int, Composer, Int, Unit>
    {override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val item = p1
        val index = p2
        val composer = p3
        // Records source location strings for composition tooling. These calls do not change what
        // is composed.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = p4
        // The low change bits of p4 (mask 6) hold the item's change state. When they are zero the
        // caller left it unknown, so it is compared here: 4 means changed and 2 means unchanged.
        if ((p4 and 6) == 0) {
            dirty = p4 or (if (composer.changed(item)) 4 else 2)
        }
        // The bits under 0x30 do the same for the index: 32 means changed and 16 means unchanged.
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // The body runs unless dirty and 0x93 equals 146 (binary 10010010). Any changed bit or a
        // set bit 0 breaks that pattern. For example, if item and index read unchanged (2 and 16)
        // and p4 carries 128, the masked value is 146 and the row is skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            // The index is used directly. Items must have at least index + 1 entries, or get
            // throws.
            val entry = items.get(index)
            // This replace group is closed by endReplaceGroup after the card. Every remember slot
            // below sits inside it in a fixed order that must not vary between compositions.
            composer.startReplaceGroup(1313760914)
            sourceInformation(composer, "CN(p)*3933@175901L31,3934@175979L376,3941@176412L897,3957@177356L23,3958@177427L25,3959@177501L28,3960@177584L32,3961@177670L31,3929@175664L2071:VaultScreen.kt#w8pund")
            // An entry with no key in revealState is treated as hidden.
            val reveal: Boolean = revealState.get(entry.getId()) ?: false
            // Hidden passwords are masked with at least eight bullets so the length isn't exposed.
            val shownPassword = if (reveal) {
                // For example, a 12-character password shows 12 bullets when hidden, and a
                // 3-character one shows 8. When revealed, the real text is passed through.
                entry.getPassword()
            } else {
                "\u2022".repeat(entry.getPassword().length.coerceAtLeast(8))
            }

            sourceInformationMarkerStart(composer, 873675059, "CC(remember):VaultScreen.kt#9igjgp")
            // The lambda captures reveal and writes its negation. Keying on reveal keeps it from
            // writing a stale value after the flag flips.
            val revealChanged = composer.changedInstance(entry) or composer.changed(reveal)
            var revealValue: Any? = composer.rememberedValue()
            // Composer.Empty marks a slot that was never filled, so the first composition of this
            // row always builds the lambda.
            if (revealChanged || revealValue === Composer.Empty) {
                // The flip is stored by entry id, so every row whose entry has that id follows the
                // same flag.
                revealValue = { revealState[entry.getId()] = !reveal }
                composer.updateRememberedValue(revealValue)
            }
            // Remembered slots hold Any?, so the value is cast back to the function type that was
            // stored in it.
            @Suppress("UNCHECKED_CAST")
            val onToggleReveal = revealValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873677900, "CC(remember):VaultScreen.kt#9igjgp")
            // The copy lambda is rebuilt when the clipboard, message holder, context, scope
            // instance or auto-clear setting changes.
            val copyChanged = composer.changedInstance(systemClipboard) or composer.changed(message) or
                composer.changedInstance(context) or composer.changedInstance(coroutineScope) or
                composer.changed(clipboardClearEnabled)
            var copyValue: Any? = composer.rememberedValue()
            if (copyChanged || copyValue === Composer.Empty) {
                // Whatever copyToClipboard returns, including null, replaces the current screen
                // message.
                copyValue = { text: String ->
                    message.value = copyToClipboard(context, coroutineScope, systemClipboard, text, clipboardClearEnabled)
                }
                composer.updateRememberedValue(copyValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onCopy = copyValue as (String) -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873692277, "CC(remember):VaultScreen.kt#9igjgp")
            // Every captured holder and the entry are keys. Passing a different holder object
            // therefore rebuilds the lambda, so it never writes into a replaced one.
            val passkeyChanged = composer.changed(pkRpId) or composer.changedInstance(entry) or
                composer.changed(pkRpName) or composer.changed(pkUserName) or
                composer.changed(pkUserDisplay) or composer.changed(pkUserHandle) or
                composer.changed(pkCredentialId) or composer.changed(pkPublicKey) or
                composer.changed(pkAaguid) or composer.changed(pkSynced) or
                composer.changed(pkDiscoverable) or composer.changed(pkNote) or
                composer.changed(pkFolderId) or composer.changed(pkPwReveal) or
                composer.changed(addPasskeySheet)
            var passkeyValue: Any? = composer.rememberedValue()
            if (passkeyChanged || passkeyValue === Composer.Empty) {
                // Reset the passkey form and open the sheet for this entry.
                passkeyValue = {
                    pkRpId.value = ""
                    pkRpName.value = ""
                    pkUserName.value = ""
                    pkUserDisplay.value = ""
                    pkUserHandle.value = ""
                    pkCredentialId.value = ""
                    pkPublicKey.value = ""
                    pkAaguid.value = ""
                    pkSynced.value = false
                    pkDiscoverable.value = false
                    pkNote.value = ""
                    pkFolderId.value = ""
                    pkPwReveal.value = false
                    addPasskeySheet.value = entry
                }
                // Like every slot here, it is written only when rebuilt, so later compositions
                // reuse this instance.
                composer.updateRememberedValue(passkeyValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onAddPasskey = passkeyValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873721611, "CC(remember):VaultScreen.kt#9igjgp")
            // Only the entry is compared. The editingPassword holder is captured but is not a key.
            val editChanged = composer.changedInstance(entry)
            var editValue: Any? = composer.rememberedValue()
            if (editChanged || editValue === Composer.Empty) {
                editValue = { editingPassword.value = entry }
                composer.updateRememberedValue(editValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onEdit = editValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873723885, "CC(remember):VaultScreen.kt#9igjgp")
            // Context and entry are both keys because both are passed to openPasswordEntry when
            // the card invokes this.
            val openChanged = composer.changedInstance(context) or composer.changedInstance(entry)
            var openValue: Any? = composer.rememberedValue()
            if (openChanged || openValue === Composer.Empty) {
                openValue = { openPasswordEntry(context, entry) }
                composer.updateRememberedValue(openValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = openValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873726256, "CC(remember):VaultScreen.kt#9igjgp")
            // Only the entry is a key, and deletePasswordTarget is captured uncompared. Setting it
            // to this entry is the whole action.
            val deleteChanged = composer.changedInstance(entry)
            var deleteValue: Any? = composer.rememberedValue()
            if (deleteChanged || deleteValue === Composer.Empty) {
                deleteValue = { deletePasswordTarget.value = entry }
                composer.updateRememberedValue(deleteValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = deleteValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873728916, "CC(remember):VaultScreen.kt#9igjgp")
            // Only the entry is a key. The lambda stores the entry in folderPickPasswordTarget.
            val folderChanged = composer.changedInstance(entry)
            var folderValue: Any? = composer.rememberedValue()
            if (folderChanged || folderValue === Composer.Empty) {
                folderValue = { folderPickPasswordTarget.value = entry }
                composer.updateRememberedValue(folderValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onMoveToFolder = folderValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, 873731667, "CC(remember):VaultScreen.kt#9igjgp")
            // Keyed on context and entry, the two values handed to sharePasswordEntry.
            val shareChanged = composer.changedInstance(context) or composer.changedInstance(entry)
            var shareValue: Any? = composer.rememberedValue()
            if (shareChanged || shareValue === Composer.Empty) {
                shareValue = { sharePasswordEntry(context, entry) }
                composer.updateRememberedValue(shareValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onShare = shareValue as () -> Unit
            sourceInformationMarkerEnd(composer)

            // After the composer come the stability mask for VaultPasswordEntry and two zero
            // change words. The zeros leave every card parameter's change state unknown, so the
            // card compares them itself.
            PasswordEntryCard(entry, shownPassword, reveal, onToggleReveal, onCopy, onAddPasskey, onEdit, onOpen, onDelete, onMoveToFolder, onShare, composer, VaultPasswordEntry.`$stable`, 0, 0)

            // This must pair with startReplaceGroup above so the composer's groups stay balanced
            // on the executing path.
            composer.endReplaceGroup()
            // This closes the trace section opened at the start when tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skip, the composer jumps past this row's group and keeps its previous output
            // and remembered lambdas. No replace group is opened on this path.
            composer.skipToGroupEnd()
        }
    }
}
