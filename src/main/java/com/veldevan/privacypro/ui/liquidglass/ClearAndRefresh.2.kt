package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.notifications.WhatsNewEntry
import com.veldevan.privacypro.data.notifications.clearAllWhatsNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun clearAndRefresh(
    scope: CoroutineScope,
    context: Context,
    entries: MutableState<List<WhatsNewEntry>>,
) {
    // withContext waits for the clear on Dispatchers.IO to finish, so refreshNow starts only after
    // every entry is cleared.
    withContext(Dispatchers.IO) { clearAllWhatsNew(context) }
    refreshNow(scope, context, entries)
}
