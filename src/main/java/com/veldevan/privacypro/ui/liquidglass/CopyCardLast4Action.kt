/*
 * Copies a bank card's last4 value to the clipboard when invoked, packaged as a no-argument
 * function that a click handler can hold.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

internal class CopyCardLast4Action(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val systemClipboard: ClipboardManager?,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Every captured value is forwarded unchanged. last4 is copied as stored, with no blank
        // check, under the label card_last4 and the shared vault_copied message.
        copyToClipboard(
            context = context,
            coroutineScope = coroutineScope,
            systemClipboard = systemClipboard,
            clipboardClearEnabled = clipboardClearEnabled,
            messageState = messageState,
            value = card.last4,
            label = "card_last4",
            successMessage = context.getString(R.string.vault_copied),
        )
    }
}
