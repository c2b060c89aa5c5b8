/*
 * Marks one notification read by handing only its id, with the context, to the suspending
 * data-layer call.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.markNotificationRead

private suspend fun markNotificationReadAction(
    context: Context,
    n: AppNotification,
) = markNotificationRead(context, n.id)
