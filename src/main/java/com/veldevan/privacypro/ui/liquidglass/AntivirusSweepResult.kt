/*
 * Bundles a sweep's outcome: ordered issues plus distinct flagged package names.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class AntivirusSweepResult(
    val issues: List<ScanIssue>,
    val flaggedPackages: Set<String>
)
