/*
 * Forwards to the data layer's loadNotifications and returns the notification list it yields.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.loadNotifications

suspend fun loadAppNotifications(context: Context): List<AppNotification> {
    return loadNotifications(context)
}
