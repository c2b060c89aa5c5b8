/*
 * Bundles a scan's protection status, score and list of issues.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class ScanResult(
    val status: DeviceProtectionStatus,
    val score: Int,
    val issues: List<ScanIssue>,
)
