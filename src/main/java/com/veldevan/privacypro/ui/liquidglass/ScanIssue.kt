/*
 * Describes one scan finding with its severity, tier and category, plus an optional fix payload
 * and acknowledgement key.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class ScanIssue(
    val title: String,
    val detail: String,
    val severity: Int,
    val tier: IssueTier,
    val category: IssueCategory,
    val good: Boolean = false,
    val fix: FixPayload? = null,
    val ackKey: String? = null,
)
