/*
 * Suspending wrapper that forwards the context to seedWhatsNewIfNeeded and returns its result.
 */
package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.notifications.seedWhatsNewIfNeeded

internal suspend fun seedWhatsNew(context: Context) = seedWhatsNewIfNeeded(context)
