/*
 * Wraps the data-layer clear call and passes on the notification list it returns.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.clearNotifications

suspend fun clearAll(context: Context): List<AppNotification> {
    return clearNotifications(context)
}
