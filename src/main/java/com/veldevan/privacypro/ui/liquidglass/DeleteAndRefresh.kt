/*
 * Deletes one notification on the IO dispatcher and, once that finishes, passes the same scope,
 * context and list state to refreshNow.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.notifications.AppNotification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAndRefresh(
    scope: CoroutineScope,
    context: Context,
    notification: AppNotification,
    items: MutableState<List<AppNotification>>
) {
    withContext(Dispatchers.IO) {
        deleteOne(context, notification)
    }

    // Runs back on the caller's dispatcher, only after the delete has returned.
    refreshNow(
        scope = scope,
        context = context,
        items = items
    )
}
