package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A row in the settings list.
 */
private data class SettingsRowItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
