package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.markNotificationRead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun markReadAndRefresh(
    context: Context,
    n: AppNotification,
    scope: CoroutineScope,
    items: MutableState<List<AppNotification>>,
) {
    // withContext suspends until the write finishes on the IO dispatcher, keeping it off the
    // caller's thread.
    withContext(Dispatchers.IO) { markNotificationRead(context, n.id) }
    // Called only after the write has returned, so the refresh follows the mark.
    refreshNow(scope, context, items)
}
