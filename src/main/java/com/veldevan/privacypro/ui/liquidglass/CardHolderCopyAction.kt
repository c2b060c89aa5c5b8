/*
 * Builds a no-argument callback that copies one card's holder name through copyToClipboard,
 * reusing the context, scope, clipboard manager, clear setting and message state captured at
 * construction.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

private class CardHolderCopyAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val label = context.getString(R.string.vault_copied)
        // A blank holder name is still handed over as it is; among the card actions, only the
        // number action checks for a blank value first.
        copyToClipboard(context, scope, manager, clipboardClearEnabled, messageState, card.holderName, "card_name", label)
    }
}
