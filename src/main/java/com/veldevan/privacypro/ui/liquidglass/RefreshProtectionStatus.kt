/*
 * Picks the protection status to show. It takes the worse of a saved last-scan status and the
 * status passed in, restores the last result with a quick scan, then compares the current
 * quick-scan risk signature with the saved one.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun refreshProtectionStatus(
    appContext: Context,
    protectionStatus: DeviceProtectionStatus,
    currentProtectionStatusState: MutableState<DeviceProtectionStatus>,
    lastScanResultState: MutableState<ScanResult?>,
) {
    // Higher rank means a worse status, so the comparison below keeps the more severe one.
    fun rank(status: DeviceProtectionStatus): Int = when (status) {
        DeviceProtectionStatus.Danger -> 2
        DeviceProtectionStatus.NeedAttention -> 1
        DeviceProtectionStatus.Best -> 0
    }

    val lastScanStatus = loadLastScanStatus(appContext)
    val lastScanScore = loadLastScanScore(appContext)
    val lastScanIssueSig = loadLastScanIssueSig(appContext)

    if (lastScanStatus != null) {
        // Ties keep the saved status; saved NeedAttention (1) against passed Best (0) shows
        // NeedAttention.
        val effectiveStatus = if (rank(lastScanStatus) >= rank(protectionStatus)) lastScanStatus else protectionStatus
        setCurrentProtectionStatus(currentProtectionStatusState, effectiveStatus)

        // A failing scan yields null, so the shown result is cleared instead of the error
        // propagating.
        val restored = runCatching {
            computeScan(appContext, ScanMode.Quick, onProgress = null)
        }.getOrNull()
        setLastScanResult(lastScanResultState, restored)

        if (effectiveStatus != DeviceProtectionStatus.Best) {
            val currentSig = currentQuickScanRiskSig(appContext)

            if (currentSig != lastScanIssueSig) {
                // Nothing open now and nothing kept (null against blank): the saved status stands.
                if (currentSig.isBlank() && lastScanIssueSig.isNullOrBlank()) {
                    setCurrentProtectionStatus(currentProtectionStatusState, effectiveStatus)
                } else if (currentSig.isBlank() && !lastScanIssueSig.isNullOrBlank()) {
                    setCurrentProtectionStatus(currentProtectionStatusState, DeviceProtectionStatus.Best)
                    clearLastScanResult(appContext)
                } else if (lastScanIssueSig != currentSig) {
                    // The open risks differ from the saved ones, so a fresh quick scan sets both
                    // status and result.
                    val refreshed = computeScan(appContext, ScanMode.Quick, onProgress = null)
                    setCurrentProtectionStatus(currentProtectionStatusState, refreshed.status)
                    setLastScanResult(lastScanResultState, refreshed)
                }
            } else {
                setCurrentProtectionStatus(currentProtectionStatusState, effectiveStatus)
            }
        }
    } else {
        // With no saved status, the passed-in status is shown unchanged.
        setCurrentProtectionStatus(currentProtectionStatusState, protectionStatus)
    }
}
