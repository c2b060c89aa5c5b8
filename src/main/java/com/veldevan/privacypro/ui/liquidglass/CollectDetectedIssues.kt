/*
 * Gathers scan issues into one read-only list: device integrity first, then risky settings, then
 * installed apps.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

internal suspend fun collectDetectedIssues(
    appContext: Context,
): List<ScanIssue> {
    val issues = mutableListOf<ScanIssue>()

    issues += scanDeviceIntegrity(appContext)
    issues += scanRiskySettings(appContext)
    issues += scanInstalledApps(appContext)

    return issues.toList()
}
