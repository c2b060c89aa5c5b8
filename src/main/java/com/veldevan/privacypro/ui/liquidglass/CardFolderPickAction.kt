/*
 * Wraps one card as a callback that stores it as the target of the folder picker, and does nothing
 * else.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

private class CardFolderPickAction(
    private val card: VaultBankCardEntry,
    private val folderPickCardTargetState: MutableState<VaultBankCardEntry?>
) : () -> Unit {
    override fun invoke() {
        folderPickCardTargetState.value = card
    }
}
