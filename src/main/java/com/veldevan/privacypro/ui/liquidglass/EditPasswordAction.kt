/*
 * Writes one password entry into the editing-password state when called, overwriting any earlier
 * value; nothing else changes.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class EditPasswordAction(
    private val password: VaultPasswordEntry,
    private val editingPasswordState: MutableState<VaultPasswordEntry?>,
) : () -> Unit {
    override fun invoke() {
        editingPasswordState.value = password
    }
}
