/*
 * Marks every notification read through the data layer and returns the list it gives back.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.markAllNotificationsRead

suspend fun markAllRead(context: Context): List<AppNotification> {
    return markAllNotificationsRead(context)
}
