/*
 * Wraps one password entry as a callback that sets it as the entry currently being edited.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class PasswordEditAction(
    private val entry: VaultPasswordEntry,
    private val editingPasswordState: MutableState<VaultPasswordEntry?>
) : () -> Unit {
    override fun invoke() {
        editingPasswordState.value = entry
    }
}
