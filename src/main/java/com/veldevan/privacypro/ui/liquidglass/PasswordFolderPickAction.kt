/*
 * Wraps one password entry as a callback that stores it as the target for the folder picker.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class PasswordFolderPickAction(
    private val entry: VaultPasswordEntry,
    private val folderPickPasswordTargetState: MutableState<VaultPasswordEntry?>
) : () -> Unit {
    override fun invoke() {
        folderPickPasswordTargetState.value = entry
    }
}
