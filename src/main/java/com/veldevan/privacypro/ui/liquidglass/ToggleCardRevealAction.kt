/*
 * Flips a card's reveal flag, keyed by card id.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

internal class ToggleCardRevealAction(
    private val revealState: SnapshotStateMap<String, Boolean>,
    private val card: VaultBankCardEntry,
) : () -> Unit {
    override fun invoke() {
        // A missing id counts as false, so the first tap stores true.
        revealState[card.id] = !(revealState[card.id] == true)
    }
}
