/*
 * Stores one password entry as the pending delete target. This only sets state; it removes nothing
 * itself.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class PasswordDeleteAction(
    private val entry: VaultPasswordEntry,
    private val deletePasswordTargetState: MutableState<VaultPasswordEntry?>
) : () -> Unit {
    override fun invoke() {
        deletePasswordTargetState.value = entry
    }
}
