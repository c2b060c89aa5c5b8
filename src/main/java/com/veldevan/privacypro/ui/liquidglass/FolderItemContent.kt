package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.veldevan.privacypro.data.vault.VaultFolderEntry

internal class FolderItemContent(
    private val items: List<VaultFolderEntry>,
    private val selectedFolderId: MutableState<String?>,
    private val snapshot: MutableState<*>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        // Not remembered: the child count is recomputed from the current snapshot on each
        // recomposition of this row.
        val count = folderChildCount(folder.id, vaultScreenSnapshot(snapshot).passwords, vaultScreenSnapshot(snapshot).bankCards, vaultScreenSnapshot(snapshot).addresses, vaultScreenSnapshot(snapshot).files)
        // Keyed on the folder, so a click selects the folder this row currently shows.
        val onClick = remember(selectedFolderId, folder) { SelectVaultFolderAction(folder, selectedFolderId) }
        FolderEntryCard(folder, count, onClick)
    }
}
