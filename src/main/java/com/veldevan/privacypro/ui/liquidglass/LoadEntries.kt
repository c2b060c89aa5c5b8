/*
 * Returns What's New entries straight from loadWhatsNew, adding no filtering or caching.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.notifications.WhatsNewEntry
import com.veldevan.privacypro.data.notifications.loadWhatsNew

internal fun loadEntries(context: Context): List<WhatsNewEntry> = loadWhatsNew(context)
