/*
 * Unlike the card actions, this callback takes the text to copy at call time, so one instance can
 * copy any password string. It always passes the tag "Vault password" and the vault_copied label
 * to copyToClipboard.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import kotlinx.coroutines.CoroutineScope

private class PasswordCopyAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(text: String) {
        val label = context.getString(R.string.vault_copied)
        copyToClipboard(context, scope, manager, clipboardClearEnabled, messageState, text, "Vault password", label)
    }
}
