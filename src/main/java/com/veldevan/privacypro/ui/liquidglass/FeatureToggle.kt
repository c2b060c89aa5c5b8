/*
 * Describes one settings item in a group: resource ids for its text, an icon, a default state, a
 * premium flag and an optional suspend click action.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.ui.graphics.vector.ImageVector

data class FeatureToggle(
    val id: String,
    val groupId: String,
    val titleRes: Int,
    val subtitleRes: Int,
    val icon: ImageVector,
    val defaultValue: Boolean,
    val premiumOnly: Boolean = false,
    val isSwitch: Boolean = true,
    val onClick: (suspend (Context) -> Unit)? = null
)
