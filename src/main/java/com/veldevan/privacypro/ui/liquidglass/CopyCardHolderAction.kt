/*
 * Copies a bank card's holder name to the clipboard when invoked, packaged as a no-argument
 * function that a click handler can hold.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

internal class CopyCardHolderAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val systemClipboard: ClipboardManager?,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Every captured value is forwarded unchanged. The holder name is copied as stored, with
        // no blank check, under the label card_name and the shared vault_copied message.
        copyToClipboard(
            context = context,
            coroutineScope = coroutineScope,
            systemClipboard = systemClipboard,
            clipboardClearEnabled = clipboardClearEnabled,
            messageState = messageState,
            value = card.holderName,
            label = "card_name",
            successMessage = context.getString(R.string.vault_copied),
        )
    }
}
