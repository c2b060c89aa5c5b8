/*
 * Renders one folder row. It looks up the folder by index, counts its children across the
 * snapshot's passwords, bank cards, addresses and files, and passes a remembered select action to
 * FolderEntryCard.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.veldevan.privacypro.data.vault.VaultFolderEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot

internal class FolderItemContent(
    private val items: List<VaultFolderEntry>,
    private val selectedFolderId: MutableState<String?>,
    private val snapshot: MutableState<VaultSnapshot>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        // Read from snapshot.value during composition, so a new snapshot recomposes the row with a
        // fresh count.
        val count = folderChildCount(folder.id, snapshot.value.passwords, snapshot.value.bankCards, snapshot.value.addresses, snapshot.value.files)
        val onClick = remember(selectedFolderId, folder) { SelectVaultFolderAction(folder, selectedFolderId) }
        FolderEntryCard(folder, count, onClick)
    }
}
