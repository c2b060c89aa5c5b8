package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.notifications.seedWhatsNewIfNeeded

/** Seeds the "What's new" entries if needed. */
private fun seedWhatsNew(context: Context) = seedWhatsNewIfNeeded(context)
