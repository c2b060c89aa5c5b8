/*
 * Creates a vault folder from the sheet's name and chosen color, then reloads the snapshot, closes
 * the sheet and posts the saved message.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultFolder

// =============================================================================
// Save vault folder — calls addVaultFolder(...) with the chosen palette color.
// =============================================================================
internal fun saveVaultFolder(
    context: Context,
    palette: List<Int>,
    name: MutableState<String>,
    selectedColorIdx: MutableIntState,
    snapshot: MutableState<VaultSnapshot>,
    addFolderSheet: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The color is looked up by index in palette, so selectedColorIdx must lie in 0 until
    // palette.size or the lookup throws; with a four-color palette, index 2 passes palette[2].
    addVaultFolder(context, name.value.trim(), palette[selectedColorIdx.intValue])
    refreshSnapshot(context, snapshot)
    addFolderSheet.value=false
    message.value=context.getString(R.string.vault_saved)
}
