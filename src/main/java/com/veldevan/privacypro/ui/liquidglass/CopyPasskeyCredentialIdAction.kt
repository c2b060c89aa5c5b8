/*
 * Copies a passkey's credentialIdBase64 value to the clipboard when invoked, packaged as a
 * no-argument function that a click handler can hold.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultPasskeyEntry
import kotlinx.coroutines.CoroutineScope

internal class CopyPasskeyCredentialIdAction(
    private val passkey: VaultPasskeyEntry,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val systemClipboard: ClipboardManager?,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Unlike the card copy actions, this one uses a readable label and its own success
        // message, vault_passkey_copied_credential_id, instead of vault_copied. The value is
        // copied as stored, with no blank check.
        copyToClipboard(
            context = context,
            coroutineScope = coroutineScope,
            systemClipboard = systemClipboard,
            clipboardClearEnabled = clipboardClearEnabled,
            messageState = messageState,
            value = passkey.credentialIdBase64,
            label = "Vault passkey credential ID",
            successMessage = context.getString(R.string.vault_passkey_copied_credential_id),
        )
    }
}
