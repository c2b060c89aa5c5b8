/*
 * Marks a card as the delete target by storing it in shared state, but the action itself removes
 * nothing.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

private class DeleteCardAction(
    private val card: VaultBankCardEntry,
    private val deleteCardTargetState: MutableState<VaultBankCardEntry?>,
) : () -> Unit {
    override fun invoke() {
        deleteCardTargetState.value = card
    }
}
