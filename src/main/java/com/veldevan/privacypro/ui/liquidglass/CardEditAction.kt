/*
 * Wraps one bank card as a no-argument callback that, when run, puts that card into the editing
 * state.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

private class CardEditAction(
    private val card: VaultBankCardEntry,
    private val editingCardState: MutableState<VaultBankCardEntry?>
) : () -> Unit {
    override fun invoke() {
        editingCardState.value = card
    }
}
