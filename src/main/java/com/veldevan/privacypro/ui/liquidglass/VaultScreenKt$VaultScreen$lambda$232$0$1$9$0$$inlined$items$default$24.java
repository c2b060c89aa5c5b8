/*
 * Draws one row of a lazy folder list by taking the VaultFolderEntry at the index and counting its
 * children. The count uses the passwords, bank cards, addresses and files of the snapshot held in
 * snapshotState, and FolderEntryCard shows the folder with that count. A select action is
 * remembered per folder instance and per selectedFolderIdState and handed to the card. The boxed
 * invoke unpacks its arguments into the typed invoke, which skips the row when neither scope nor
 * index changed.
 */
package com.veldevan.privacypro.ui.liquidglass;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.veldevan.privacypro.data.vault.VaultFolderEntry;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/** Item content of the vault folder list: one folder entry card with its child count per entry. */
public final class VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$24 implements Function4 {
    /**
     * Indexed on each run; each element must be a VaultFolderEntry and the index must be within
     * bounds.
     */
    final List items;
    final MutableState selectedFolderIdState;
    /**
     * Read through VaultScreen$lambda$6 to get the snapshot whose four lists feed the child count.
     */
    final MutableState snapshotState;

    @Override
    public Object invoke(Object itemScope, Object index, Object composer, Object changed) {
        // Unboxes index and changed through Number for the typed invoke and returns Unit.
        invoke((LazyItemScope) itemScope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Mask 6 covers itemScope: when the caller gives 0, the composer decides 4 for changed or
        // 2 for the same.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(itemScope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Mask 0x30 covers index in the same way, giving 32 or 16; with 2 | 16 and bit 128 from
        // changed, the masked value is 146 and the row is skipped.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Recompose only when the scope or the index changed, otherwise skip the group
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The folder is looked up anew on each run, so the card follows the list's current
            // element.
            VaultFolderEntry folder = (VaultFolderEntry) items.get(index);
            composer.startReplaceGroup(757157907);
            ComposerKt.sourceInformation(composer, "CN(f)*4926@227327L27,4917@226831L557:VaultScreen.kt#w8pund");
            // The count is computed on every run, from the folder id and the four snapshot lists,
            // each read by its own call.
            int childCount = VaultScreenKt.folderChildCount(folder.getId(),
                    VaultScreenKt.VaultScreen$lambda$6(snapshotState).getPasswords(),
                    VaultScreenKt.VaultScreen$lambda$6(snapshotState).getBankCards(),
                    VaultScreenKt.VaultScreen$lambda$6(snapshotState).getAddresses(),
                    VaultScreenKt.VaultScreen$lambda$6(snapshotState).getFiles());
            ComposerKt.sourceInformationMarkerStart(composer, -529749538, "CC(remember):VaultScreen.kt#9igjgp");
            // The bitwise | runs both checks so each records its slot; a new state holder or
            // folder instance rebuilds onSelect.
            boolean selectActionInvalid = composer.changed(selectedFolderIdState) | composer.changedInstance(folder);
            Object rememberedSelectAction = composer.rememberedValue();
            // The Empty marker means first composition, so the action is built then too.
            if (selectActionInvalid || rememberedSelectAction == Composer.Companion.getEmpty()) {
                rememberedSelectAction = new VaultScreenKt$VaultScreen$12$1$2$8$1$14$1$1(folder,
                        selectedFolderIdState);
                composer.updateRememberedValue(rememberedSelectAction);
            }
            Function0 onSelect = (Function0) rememberedSelectAction;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The card gets the folder, its child count and onSelect, with flags from
            // VaultFolderEntry.$stable.
            VaultScreenKt.FolderEntryCard(folder, childCount, onSelect, composer, VaultFolderEntry.$stable);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // The row keeps its earlier content when shouldExecute declined.
        composer.skipToGroupEnd();
    }

    /**
     * The two MutableState holders are shared with the rest of the screen; the list and holders
     * are fixed for this instance's life.
     */
    public VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$24(List items,
            MutableState selectedFolderIdState, MutableState snapshotState) {
        this.items = items;
        this.selectedFolderIdState = selectedFolderIdState;
        this.snapshotState = snapshotState;
    }
}
