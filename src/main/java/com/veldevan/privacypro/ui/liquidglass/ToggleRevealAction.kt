/*
 * Sets one password's reveal flag, keyed by its id in a snapshot map, to the opposite of the value
 * captured at construction.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class ToggleRevealAction(
    private val revealState: SnapshotStateMap<String, Boolean>,
    private val password: VaultPasswordEntry,
    private val reveal: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The map is never read here, so with reveal = true the entry becomes false whatever it
        // currently holds.
        revealState[password.id] = !reveal
    }
}
