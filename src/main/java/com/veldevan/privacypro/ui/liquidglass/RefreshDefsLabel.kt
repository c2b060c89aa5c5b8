/*
 * Rebuilds the definitions label from the context and writes it into the given Compose state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun refreshDefsLabel(
    appContext: Context,
    defsLabelState: MutableState<String>,
) {
    setDefsLabel(defsLabelState, formatDefsLabel(appContext))
}
