/*
 * Runs the toggle's optional onClick handler with the context; a null handler makes this a no-op.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

private suspend fun runToggleOnClick(toggle: FeatureToggle, context: Context) {
    toggle.onClick?.invoke(context)
}
