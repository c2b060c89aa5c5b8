/*
 * Passes the context straight to the suspending notification loader and returns its result
 * unchanged.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.loadNotifications

private suspend fun loadNotificationsAction(
    context: Context,
) = loadNotifications(context)
