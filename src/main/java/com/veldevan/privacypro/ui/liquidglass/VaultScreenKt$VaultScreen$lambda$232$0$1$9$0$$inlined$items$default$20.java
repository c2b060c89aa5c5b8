/*
 * Draws one row of a lazy file list by taking the VaultFileEntry at the given index and showing it
 * with FileEntryCard. The constructor captures the list, context, clipboard, message state,
 * coroutine scope, accent colour and clipboard-clear flag once, and every call reads them. The
 * boxed invoke unpacks its arguments into the typed invoke. That method skips the row when neither
 * scope nor index changed. Otherwise it remembers two click actions, each keyed on the values it
 * captures, and passes them with the accent to the card.
 */
package com.veldevan.privacypro.ui.liquidglass;

import android.content.ClipboardManager;
import android.content.Context;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.veldevan.privacypro.data.vault.VaultFileEntry;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

import kotlinx.coroutines.CoroutineScope;

/** Item content of the vault file list: one file entry card per list entry. */
public final class VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$20 implements Function4 {
    /**
     * Read by index on each run of a row, so the index must lie within its size and each element
     * must be a VaultFileEntry, or the get or the cast fails.
     */
    final List items;
    final Context context;
    final ClipboardManager systemClipboard;
    final MutableState messageState;
    final CoroutineScope coroutineScope;
    final long accent;
    /**
     * Handed to the clipboard action when that action is built.
     */
    final boolean clipboardClearEnabled;

    @Override
    public Object invoke(Object itemScope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) itemScope, ((Number) index).intValue(), (Composer) composer,
                ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // The bits in mask 6 carry what the caller knows about itemScope; when they are 0 the
        // composer is asked, which adds 4 if the scope changed or 2 if not.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(itemScope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Index works the same way in mask 0x30, adding 32 if changed or 16 if not; for example,
        // an unchanged scope (2) and an unchanged index (16), with bit 128 set and bit 1 clear in
        // changed, give dirty & 0x93 == 146, so the row is skipped.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Recompose only when the scope or the index changed, otherwise skip the group
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            // Start and end tracing sit behind the same check, so the two stay paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The element is fetched fresh on each run, so the row shows whatever the list holds
            // at this position.
            VaultFileEntry file = (VaultFileEntry) items.get(index);
            // Opens a group that endReplaceGroup closes before the return; both remember slots
            // live inside it.
            composer.startReplaceGroup(-1966461623);
            ComposerKt.sourceInformation(composer,
                    "CN(f)*4863@223829L29,4864@223909L374,4861@223722L648:VaultScreen.kt#w8pund");
            ComposerKt.sourceInformationMarkerStart(composer, -63431441, "CC(remember):VaultScreen.kt#9igjgp");
            // The bitwise | makes both changed checks run so each records its slot; a new context
            // or file instance rebuilds the action.
            boolean fileActionInvalid = composer.changedInstance(context) | composer.changedInstance(file);
            Object rememberedFileAction = composer.rememberedValue();
            // The action is also built on first composition, when the slot still holds the Empty
            // marker.
            if (fileActionInvalid || rememberedFileAction == Composer.Companion.getEmpty()) {
                rememberedFileAction = new VaultScreenKt$VaultScreen$12$1$2$8$1$12$1$1(file, context);
                composer.updateRememberedValue(rememberedFileAction);
            }
            Function0 fileAction = (Function0) rememberedFileAction;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // This second remember must keep its place after the first, because rememberedValue
            // reads slots in sequence.
            ComposerKt.sourceInformationMarkerStart(composer, -63428536, "CC(remember):VaultScreen.kt#9igjgp");
            // A change in any of these five keys, such as a different file instance, rebuilds the
            // clipboard action with fresh captures.
            boolean clipboardActionInvalid = composer.changedInstance(systemClipboard)
                    | composer.changed(messageState) | composer.changedInstance(context)
                    | composer.changedInstance(coroutineScope) | composer.changedInstance(file);
            Object rememberedClipboardAction = composer.rememberedValue();
            if (clipboardActionInvalid || rememberedClipboardAction == Composer.Companion.getEmpty()) {
                rememberedClipboardAction = new VaultScreenKt$VaultScreen$12$1$2$8$1$12$2$1(file, context,
                        coroutineScope, systemClipboard, clipboardClearEnabled, messageState);
                composer.updateRememberedValue(rememberedClipboardAction);
            }
            Function0 clipboardAction = (Function0) rememberedClipboardAction;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The card receives the entry, both remembered actions and accent, with change flags
            // built from VaultFileEntry.$stable.
            VaultScreenKt._access$FileEntryCard_ww6aTOc(file, fileAction, clipboardAction, accent, composer,
                    VaultFileEntry.$stable | 0xc00, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // This runs only when shouldExecute declined, and it leaves the row's earlier content in
        // place.
        composer.skipToGroupEnd();
    }

    /**
     * The fields are final, so new inputs need a new instance, while messageState stays shared
     * mutable state.
     */
    public VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$20(List items, Context context,
            ClipboardManager systemClipboard, MutableState messageState, CoroutineScope coroutineScope, long accent,
            boolean clipboardClearEnabled) {
        this.items = items;
        this.context = context;
        this.systemClipboard = systemClipboard;
        this.messageState = messageState;
        this.coroutineScope = coroutineScope;
        this.accent = accent;
        this.clipboardClearEnabled = clipboardClearEnabled;
    }
}
