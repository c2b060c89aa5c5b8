/*
 * Unlike the address and filename copy actions, this callback holds no entry and takes the text to
 * copy as its argument, so one instance can serve any password string passed in.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R

import kotlinx.coroutines.CoroutineScope

internal class CopyVaultPasswordAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The caller's text is forwarded untrimmed. The scope, clipboard manager and clear flag
        // fixed at construction are reused on every call.
        copyToClipboard(
            context = context,
            coroutineScope = scope,
            systemClipboard = manager,
            clipboardClearEnabled = clipboardClearEnabled,
            messageState = messageState,
            value = text,
            label = "Vault password",
            successMessage = context.getString(R.string.vault_copied),
        )
    }
}
