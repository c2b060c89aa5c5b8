/*
 * Stores one password entry as the target of a folder pick by writing it into shared state. A
 * second call simply overwrites the earlier target.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class PickFolderForPasswordAction(
    private val password: VaultPasswordEntry,
    private val folderPickPasswordTargetState: MutableState<VaultPasswordEntry?>,
) : () -> Unit {
    override fun invoke() {
        folderPickPasswordTargetState.value = password
    }
}
