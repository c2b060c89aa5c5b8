/*
 * Renders one passkey from a list as a card whose copy action builds a
 * CopyPasskeyCredentialIdAction for that entry and invokes it at once.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasskeyEntry
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.VaultPasskeyListItem(
    items: List<VaultPasskeyEntry>,
    index: Int,
    systemClipboard: ClipboardManager,
    message: MutableState<String?>,
    context: Context,
    coroutineScope: CoroutineScope,
    clipboardClearEnabled: Boolean
) {
    // The index must lie within items, or this lookup throws.
    val p = items[index]
    // Each copy tap builds a new action, using the clipboard-clear flag captured at this
    // composition.
    PasskeyEntryCard(
        entry = p,
        onCopy = {
            CopyPasskeyCredentialIdAction(p, context, coroutineScope, systemClipboard, clipboardClearEnabled, message)()
        }
    )
}
