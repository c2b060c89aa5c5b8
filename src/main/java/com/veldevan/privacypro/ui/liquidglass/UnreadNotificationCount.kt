package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.unreadNotificationCount

/**
 * Thin suspend wrapper that lets UI code read the data-layer unread notification count.
 */
suspend fun loadUnreadNotificationCount(ctx: Context): Int {
    return unreadNotificationCount(ctx)
}
