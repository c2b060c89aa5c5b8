/*
 * Makes one folder the current selection by writing its id into the shared selected-folder state
 * when invoked.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultFolderEntry

internal class SelectVaultFolderAction(
    private val folder: VaultFolderEntry,
    private val selectedFolderIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedFolderIdState.value = folder.id
    }
}
