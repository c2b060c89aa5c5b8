/*
 * Holds one insight's title, detail text and integer severity.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class PrivacyInsight(
    val title: String,
    val detail: String,
    val severity: Int,
)
