/*
 * Records a toggle's new enabled flag through setFeatureEnabled.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

internal suspend fun setToggleEnabled(
    context: Context,
    toggle: FeatureToggle,
    next: Boolean,
) {
    // Only the toggle's id is passed on, so its other fields play no part.
    setFeatureEnabled(context, toggle.id, next)
}
