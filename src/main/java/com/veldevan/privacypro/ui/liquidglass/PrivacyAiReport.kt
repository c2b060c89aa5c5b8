/*
 * Bundles a numeric score, a headline and a list of privacy insights.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class PrivacyAiReport(
    val score: Int,
    val headline: String,
    val insights: List<PrivacyInsight>,
)
