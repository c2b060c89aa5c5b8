package com.veldevan.privacypro.data.threat

/**
 * The full result of one analysis, together with the [findings] behind it.
 */
data class ThreatVerdict(
    val level: ThreatLevel,
    val type: ThreatType,
    val category: ScamCategory,
    val score: Int,
    val confidence: Confidence,
    val findings: List<ThreatFinding>,
    val links: List<String>,
    val primaryUrl: String?,
    val registrableDomain: String?,
    val reputation: ReputationResult = ReputationResult.Disabled
)
