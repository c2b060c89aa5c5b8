/*
 * Dismisses a What's New entry by id on the IO dispatcher, then calls refreshNow with the shared
 * entries state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.notifications.WhatsNewEntry
import com.veldevan.privacypro.data.notifications.dismissWhatsNewEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dismissAndRefresh(
    scope: CoroutineScope,
    context: Context,
    entry: WhatsNewEntry,
    entries: MutableState<List<WhatsNewEntry>>,
) {
    // withContext suspends until the dismissal returns, so refreshNow runs only after it.
    withContext(Dispatchers.IO) { dismissWhatsNewEntry(context, entry.id) }
    refreshNow(scope, context, entries)
}
