package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; equality compares onClick by reference, not by behaviour.
 */
private data class FeatureItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val isPremium: Boolean,
    val onClick: () -> Unit,
)
