/*
 * Holds one protection step: a title, detail text, an action label and the callback paired with
 * that label.
 */
package com.veldevan.privacypro.ui.liquidglass

internal data class ProtectStep(val title: String, val detail: String, val actionLabel: String, val onAction: () -> Unit)
