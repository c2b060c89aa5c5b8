/*
 * Pairs a footer tab's text label with its vector icon.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.vector.ImageVector

data class LiquidGlassFooterTab(
    val label: String,
    val icon: ImageVector,
)
