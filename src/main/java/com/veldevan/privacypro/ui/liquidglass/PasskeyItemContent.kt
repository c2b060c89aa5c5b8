/*
 * Renders one passkey row of a lazy list by casting the item at the index to a VaultPasskeyEntry
 * and showing it in a PasskeyEntryCard with an action that copies its credential id.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.veldevan.privacypro.data.vault.VaultPasskeyEntry
import kotlinx.coroutines.CoroutineScope

internal class PasskeyItemContent(
    private val items: List<*>,
    private val systemClipboard: ClipboardManager,
    private val messageState: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val clipboardClearEnabled: Boolean,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is anything else, so the list must
        // hold only passkey entries.
        val entry = items[index] as VaultPasskeyEntry
        // The copy action is rebuilt only when one of these keys changes, so the card keeps one
        // instance across recompositions.
        val onCopy = remember(systemClipboard, messageState, context, coroutineScope, entry, clipboardClearEnabled) {
            CopyPasskeyCredentialIdAction(entry, context, coroutineScope, systemClipboard, clipboardClearEnabled, messageState)
        }
        PasskeyEntryCard(entry = entry, onCopy = onCopy)
    }
}
