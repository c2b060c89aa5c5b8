/*
 * Renders one vault file row for a lazy list. It looks up the entry by index, builds remembered
 * actions to open the file and copy its filename, and passes them with the accent colour to
 * FileEntryCard.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.veldevan.privacypro.data.vault.VaultFileEntry
import kotlinx.coroutines.CoroutineScope

internal class FileItemContent(
    private val items: List<VaultFileEntry>,
    private val context: Context,
    private val systemClipboard: ClipboardManager,
    private val message: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val accent: Color,
    private val clipboardClearEnabled: Boolean
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val entry = items[index]
        val onOpen = remember(context, entry) { OpenVaultFileAction(entry, context) }
        // Keyed on the entry and every captured value, so toggling clipboardClearEnabled rebuilds
        // the action instead of keeping a stale one.
        val onCopyPath = remember(systemClipboard, message, context, coroutineScope, entry, clipboardClearEnabled) {
            CopyVaultFilenameAction(entry, context, coroutineScope, systemClipboard, clipboardClearEnabled, message)
        }
        FileEntryCard(entry, onOpen, onCopyPath, accent)
    }
}
