/*
 * Deletes a notification by its id through the data layer and returns the list that call gives
 * back.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.deleteNotification

suspend fun deleteOne(context: Context, notification: AppNotification): List<AppNotification> {
    return deleteNotification(context, notification.id)
}
