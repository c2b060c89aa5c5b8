/*
 * Pairs a display label with an optional Intent that the label stands for.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Intent

internal data class FixPayload(
    val label: String,
    val intent: Intent?
)
