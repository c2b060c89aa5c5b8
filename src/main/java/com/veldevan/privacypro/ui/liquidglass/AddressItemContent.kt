/*
 * Renders one address row of a lazy list by casting the item at the index to a VaultAddressEntry
 * and showing it in an AddressEntryCard with a copy action built from the fields held here.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.veldevan.privacypro.data.vault.VaultAddressEntry
import kotlinx.coroutines.CoroutineScope

internal class AddressItemContent(
    private val items: List<*>,
    private val systemClipboard: ClipboardManager,
    private val messageState: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val accent: Color,
    private val clipboardClearEnabled: Boolean,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is anything else, so the list must
        // hold only address entries.
        val entry = items[index] as VaultAddressEntry
        // The copy action is rebuilt only when one of these keys changes, so recompositions pass
        // the card the same instance.
        val onCopy = remember(systemClipboard, messageState, context, coroutineScope, entry, clipboardClearEnabled) {
            CopyVaultAddressAction(entry, context, coroutineScope, systemClipboard, clipboardClearEnabled, messageState)
        }
        AddressEntryCard(entry = entry, onCopy = onCopy, accent = accent)
    }
}
