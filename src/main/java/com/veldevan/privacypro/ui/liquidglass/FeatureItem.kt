package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares onClick by reference, not by behaviour.
 */
internal data class FeatureItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val isPremium: Boolean,
    val onClick: () -> Unit,
)
