/*
 * Flips one card's reveal flag in a snapshot map keyed by card id.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

private class CardRevealToggleAction(
    private val revealState: SnapshotStateMap<String, Boolean>,
    private val card: VaultBankCardEntry
) : () -> Unit {
    override fun invoke() {
        // A card with no entry yet counts as hidden, so its first toggle writes true.
        revealState[card.id] = !(revealState[card.id] ?: false)
    }
}
