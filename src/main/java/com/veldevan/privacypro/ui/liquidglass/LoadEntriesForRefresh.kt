/*
 * Returns loadWhatsNew's entries unchanged, running on the caller's thread because it switches no
 * dispatcher.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.WhatsNewEntry
import com.veldevan.privacypro.data.notifications.loadWhatsNew

internal fun loadEntriesForRefresh(context: Context): List<WhatsNewEntry> = loadWhatsNew(context)
