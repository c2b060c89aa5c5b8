/*
 * Wraps one vault address entry as a no-argument callback that hands its full address text to
 * copyToClipboard, together with the clipboard manager, scope, clear flag and shared message
 * state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultAddressEntry

import kotlinx.coroutines.CoroutineScope

internal class CopyVaultAddressAction(
    private val entry: VaultAddressEntry,
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The copied text is built by fullAddressText(entry) rather than taken from one field, and
        // the success text is looked up from resources on each call.
        copyToClipboard(
            context = context,
            coroutineScope = scope,
            systemClipboard = manager,
            clipboardClearEnabled = clipboardClearEnabled,
            messageState = messageState,
            value = fullAddressText(entry),
            label = "Vault address",
            successMessage = context.getString(R.string.vault_address_copied_full),
        )
    }
}
