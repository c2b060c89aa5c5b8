/*
 * Builds a callback that copies the full card number through copyToClipboard, or, when no number
 * is stored, posts a localized notice into the message state instead.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

private class CardNumberCopyAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A number that is empty or only whitespace fails isNotBlank, so nothing reaches the
        // clipboard.
        if (card.number.isNotBlank()) {
            val label = context.getString(R.string.vault_copied)
            copyToClipboard(context, scope, manager, clipboardClearEnabled, messageState, card.number, "card_number", label)
        } else {
            // This is the same message state that the copy branch hands to copyToClipboard, so
            // both outcomes report through one field.
            messageState.value = context.getString(R.string.vault_card_number_unknown)
        }
    }
}
