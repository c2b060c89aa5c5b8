/*
 * Copies a bank card's full number to the clipboard when invoked, or reports that the number is
 * unknown when there is nothing to copy.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

internal class CopyCardNumberAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val systemClipboard: ClipboardManager?,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // isNotBlank rejects an empty number and one made only of whitespace, so such a card never
        // reaches copyToClipboard.
        if (card.number.isNotBlank()) {
            copyToClipboard(
                context = context,
                coroutineScope = coroutineScope,
                systemClipboard = systemClipboard,
                clipboardClearEnabled = clipboardClearEnabled,
                messageState = messageState,
                value = card.number,
                label = "card_number",
                successMessage = context.getString(R.string.vault_copied),
            )
        } else {
            // Only this branch shows vault_card_number_unknown, and the clipboard is left
            // untouched.
            messageState.value = context.getString(R.string.vault_card_number_unknown)
        }
    }
}
