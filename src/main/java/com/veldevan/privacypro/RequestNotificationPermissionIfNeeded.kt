/*
 * Asks for the notification permission only when the OS requires it and neither check finds it
 * granted, then launches the activity's registered permission launcher.
 */
package com.veldevan.privacypro

import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import com.veldevan.privacypro.data.notifications.hasPostNotificationsPermission

/** Request POST_NOTIFICATIONS permission if needed (Android 13+) */
internal fun MainActivity.requestNotificationPermissionIfNeeded(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (hasPostNotificationsPermission(context)) return

    // A context that is not an activity counts as not granted, so the request still launches.
    val activity = context as? ComponentActivity
    val granted = activity != null &&
        activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
    if (granted) return

    notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
}
