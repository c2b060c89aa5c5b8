package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.notifications.AppNotification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearAndRefresh(
    scope: CoroutineScope,
    context: Context,
    items: MutableState<List<AppNotification>>
) {
    // refreshNow starts only after clearAll returns; if clearAll throws, the refresh is skipped
    // and the exception reaches the caller.
    withContext(Dispatchers.IO) {
        clearAll(context)
    }

    refreshNow(
        scope = scope,
        context = context,
        items = items
    )
}
