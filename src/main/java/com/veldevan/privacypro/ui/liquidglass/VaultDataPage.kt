package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultSnapshot

/** The vault's import and export page: per category, from a file, and from other apps. */
@Composable
internal fun VaultDataPage(
    snapshot: MutableState<VaultSnapshot>,
    message: MutableState<String?>,
    onOpenUpgrade: () -> Unit,
    onBack: () -> Unit,
) {
}
