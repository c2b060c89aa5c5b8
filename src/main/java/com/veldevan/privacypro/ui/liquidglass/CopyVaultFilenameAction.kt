/*
 * Binds one vault file entry to a no-argument callback that hands its filename, under the label
 * "Vault filename", to copyToClipboard along with the clipboard manager, scope and message state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultFileEntry

import kotlinx.coroutines.CoroutineScope

internal class CopyVaultFilenameAction(
    private val file: VaultFileEntry,
    private val context: Context,
    private val scope: CoroutineScope,
    private val manager: ClipboardManager,
    private val clipboardClearEnabled: Boolean,
    private val messageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The success text is resolved through context.getString at call time. The same
        // vault_copied resource is used by CopyVaultPasswordAction.
        copyToClipboard(
            context = context,
            coroutineScope = scope,
            systemClipboard = manager,
            clipboardClearEnabled = clipboardClearEnabled,
            messageState = messageState,
            value = file.filename,
            label = "Vault filename",
            successMessage = context.getString(R.string.vault_copied),
        )
    }
}
