package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.WhatsNewEntry
import com.veldevan.privacypro.data.notifications.clearAllWhatsNew

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Notifications: removes every notification, then reloads the list. */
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

/**
 * What's new: removes every entry, then reloads the list. Both lists erase to the same JVM
 * signature, hence its own JVM name.
 */
@JvmName("clearWhatsNewAndRefresh")
internal suspend fun clearAndRefresh(
    scope: CoroutineScope,
    context: Context,
    entries: MutableState<List<WhatsNewEntry>>,
) {
    // withContext waits for the clear on Dispatchers.IO to finish, so refreshNow starts only after
    // every entry is cleared.
    withContext(Dispatchers.IO) { clearAllWhatsNew(context) }
    refreshNow(scope, context, entries)
}
