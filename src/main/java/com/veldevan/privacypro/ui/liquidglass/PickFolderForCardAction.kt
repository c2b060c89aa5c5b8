/*
 * Selects a card as the target of a folder pick by storing it in shared state, but no folder
 * changes here.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

internal class PickFolderForCardAction(
    private val card: VaultBankCardEntry,
    private val folderPickCardTargetState: MutableState<VaultBankCardEntry?>,
) : () -> Unit {
    override fun invoke() {
        folderPickCardTargetState.value = card
    }
}
