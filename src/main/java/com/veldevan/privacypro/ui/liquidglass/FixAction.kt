/*
 * Holds a suggested fix's title and detail text, plus an optional intent action string.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class FixAction(
    val title: String,
    val detail: String,
    val intentAction: String?
)
