/*
 * Writes a password entry's reveal flag into a snapshot map keyed by entry id.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

private class PasswordRevealToggleAction(
    private val revealState: SnapshotStateMap<String, Boolean>,
    private val entry: VaultPasswordEntry,
    private val reveal: Boolean
) : () -> Unit {
    override fun invoke() {
        // The new value inverts the reveal flag captured at construction, not the current map
        // entry; an instance built with false writes true on every call.
        revealState[entry.id] = !reveal
    }
}
