/*
 * Bundles a settings entry's title, subtitle, icon and click callback into one value.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
