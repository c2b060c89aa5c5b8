/*
 * Binds one card and a shared Compose state into a no-argument callback for marking that card for
 * deletion.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultBankCardEntry

/**
 * Marks [card] as the bank card pending deletion.
 */
internal class SetDeleteCardTargetAction(
    private val card: VaultBankCardEntry,
    private val deleteCardTarget: MutableState<VaultBankCardEntry?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier target, so the most recently invoked card wins.
        deleteCardTarget.value = card
    }
}
