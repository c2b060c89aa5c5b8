package com.veldevan.privacypro.data.threat

import androidx.annotation.StringRes

/** A single piece of evidence and its weight. */
data class ThreatFinding(
    @StringRes val reasonRes: Int,
    val args: List<String> = emptyList(),
    val weight: Int,
    val kind: FindingKind
)
