/*
 * Holds what one vault category row displays: its category, icon, accent colour, and the string
 * resource ids for its title and subtitle.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.veldevan.privacypro.data.vault.VaultDataCategory

internal data class VaultCategoryRow(
    val category: VaultDataCategory,
    val icon: ImageVector,
    val accent: Color,
    val titleRes: Int,
    val subtitleRes: Int,
)
