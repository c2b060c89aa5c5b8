/*
 * Builds a no-argument callback that copies one card's last four digits through copyToClipboard,
 * using the context, scope, manager, clear setting and message state it captured.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

private class CardLast4CopyAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val label = context.getString(R.string.vault_copied)
        // last4 is sent as it is, with no blank check, under the tag "card_last4" and the
        // localized vault_copied label.
        copyToClipboard(context, scope, manager, clipboardClearEnabled, messageState, card.last4, "card_last4", label)
    }
}
