/*
 * Opens the feedback sheet when the start flag asks for it; otherwise the sheet state is left
 * untouched.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

suspend fun showFeedbackOnStart(
    openFeedbackOnStart: Boolean,
    showFeedbackSheet: MutableState<Boolean>,
) {
    if (openFeedbackOnStart) {
        showFeedbackSheet.value = true
    }
}
