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

/**
 * Renders one address row of a lazy list, which calls it with the item's index.
 */
internal class VaultItemsAddressContent16(
    private val items: List<VaultAddressEntry>,
    private val systemClipboard: ClipboardManager,
    private val message: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val accent: Color,
    private val clipboardClearEnabled: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val entry = items[p2]
        // Keyed on the entry, so the copy callback survives recomposition but is rebuilt when the
        // row shows another entry.
        val onCopy = remember(systemClipboard, message, context, coroutineScope, entry, clipboardClearEnabled) {
            CopyVaultAddressAction(entry, context, coroutineScope, systemClipboard, clipboardClearEnabled, message)
        }
        AddressEntryCard(entry, onCopy, accent)
    }
}
