package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.unreadWhatsNewCount

/**
 * Thin suspend wrapper that lets UI code read the data-layer unread what's-new count.
 */
suspend fun loadUnreadWhatsNewCount(ctx: Context): Int {
    return unreadWhatsNewCount(ctx)
}
