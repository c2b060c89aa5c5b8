/*
 * Private wrapper that passes the context straight to seedWhatsNewIfNeeded.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.seedWhatsNewIfNeeded

private fun seedWhatsNew(context: Context) {
    seedWhatsNewIfNeeded(context)
}
