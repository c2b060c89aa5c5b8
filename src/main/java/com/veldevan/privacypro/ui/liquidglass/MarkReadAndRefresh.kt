/*
 * Marks one notification read on the IO dispatcher, then calls refreshNow with the same scope,
 * context and list state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.notifications.AppNotification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markReadAndRefresh(
    scope: CoroutineScope,
    context: Context,
    notification: AppNotification,
    items: MutableState<List<AppNotification>>
) {
    // withContext suspends here until markRead finishes, so refreshNow below runs only after it,
    // back on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        markRead(context, notification)
    }

    refreshNow(
        scope = scope,
        context = context,
        items = items
    )
}
