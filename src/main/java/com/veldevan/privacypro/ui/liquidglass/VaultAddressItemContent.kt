/*
 * Renders one vault address row for a lazy list. It looks up the entry by index and gives
 * AddressEntryCard a remembered copy action plus the accent colour.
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

internal class VaultAddressItemContent(
    private val items: List<VaultAddressEntry>,
    private val systemClipboard: ClipboardManager,
    private val message: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val accent: Color,
    private val clipboardClearEnabled: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Keyed on the entry and every value the action captures. It is rebuilt when clipboard
        // clearing is toggled or the scope or message state changes, and is reused across
        // recompositions otherwise.
        val onCopy = remember(systemClipboard, message, context, coroutineScope, entry, clipboardClearEnabled) {
            CopyVaultAddressAction(entry, context, coroutineScope, systemClipboard, clipboardClearEnabled, message)
        }
        AddressEntryCard(entry, onCopy, accent)
    }
}
