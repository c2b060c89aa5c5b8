/*
 * Asks PushRegistration to register the push token and discards any failure.
 */
package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.notifications.PushRegistration

internal suspend fun registerPushToken(context: Context) {
    runCatching { PushRegistration.ensureTokenRegistered(context) }
}
