/*
 * Marks all notifications read on the IO dispatcher, then calls refreshNow with the caller's
 * scope, context and list state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.notifications.AppNotification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markAllReadAndRefresh(
    scope: CoroutineScope,
    context: Context,
    items: MutableState<List<AppNotification>>
) {
    withContext(Dispatchers.IO) {
        markAllRead(context)
    }

    // Starts only after withContext returns, so the mark-all step has completed first.
    refreshNow(
        scope = scope,
        context = context,
        items = items
    )
}
