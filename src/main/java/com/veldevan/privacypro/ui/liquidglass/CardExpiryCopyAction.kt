/*
 * Builds a no-argument callback that copies one card's expiry through the shared copyToClipboard
 * helper, reusing the context, scope, clipboard manager, clear setting and message state captured
 * at construction.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import kotlinx.coroutines.CoroutineScope

private class CardExpiryCopyAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val label = context.getString(R.string.vault_copied)
        // The expiry is passed as it is, with no blank check, unlike the card number action, under
        // the tag "card_expiry" and the vault_copied label.
        copyToClipboard(context, scope, manager, clipboardClearEnabled, messageState, card.expiry, "card_expiry", label)
    }
}
