/*
 * Runs the toggle's click action, if it has one, with the given context; otherwise the result is
 * null.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

suspend fun invokeToggleOnClick(toggle: FeatureToggle, context: Context) = toggle.onClick?.invoke(context)
