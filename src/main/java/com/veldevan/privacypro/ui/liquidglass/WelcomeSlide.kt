/*
 * Holds the icon, title and body resource ids for one welcome slide.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class WelcomeSlide(
    val iconRes: Int,
    val titleRes: Int,
    val bodyRes: Int,
)
