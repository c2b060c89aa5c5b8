/*
 * Starts editing a card by storing it in shared state, replacing any card that was already being
 * edited.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

internal class EditCardAction(
    private val card: VaultBankCardEntry,
    private val editingCardState: MutableState<VaultBankCardEntry?>,
) : () -> Unit {
    override fun invoke() {
        editingCardState.value = card
    }
}
