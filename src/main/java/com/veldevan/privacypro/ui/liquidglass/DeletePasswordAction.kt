/*
 * Marks one password entry as the pending delete target by writing it into shared state. The
 * callback itself removes nothing.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class DeletePasswordAction(
    private val password: VaultPasswordEntry,
    private val deletePasswordTargetState: MutableState<VaultPasswordEntry?>,
) : () -> Unit {
    override fun invoke() {
        deletePasswordTargetState.value = password
    }
}
