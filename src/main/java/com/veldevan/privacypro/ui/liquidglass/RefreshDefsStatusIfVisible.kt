/*
 * Refreshes the definitions label and the definitions availability, but only while the scan sheet
 * state reads visible; otherwise both states keep their old values.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.scan.DefinitionsAvailability
import com.veldevan.privacypro.data.scan.checkDefinitionsAvailability

suspend fun refreshDefsStatusIfVisible(
    appContext: Context,
    scanSheetVisibleState: MutableState<Boolean>,
    defsLabelState: MutableState<String>,
    defsAvailabilityState: MutableState<DefinitionsAvailability>,
) {
    if (isScanSheetVisible(scanSheetVisibleState)) {
        val label = formatDefsLabel(appContext)
        setDefsLabel(defsLabelState, label)
        // The label is set before availability is checked.
        setDefsAvailability(defsAvailabilityState, checkDefinitionsAvailability(appContext))
    }
}
