/*
 * Bundles a group of feature toggles with its title, subtitle, icon and accent colour as immutable
 * data.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Generated equality compares all six properties, including the toggles list element by element.
 */
data class FeatureGroup(
    val id: String,
    val titleRes: Int,
    val subtitleRes: Int,
    val icon: ImageVector,
    val accent: Color,
    val toggles: List<FeatureToggle>,
)
