/*
 * Turns stored notifications into status-bar notifications and removes them again. Posting first
 * registers three channels, then checks the runtime permission, and only then builds a
 * notification whose channel, accent color and priority all follow from its type. Each
 * notification's string id is hashed to one integer that serves as both the tray id and the
 * PendingIntent request code, so posting and cancelling the same id address the same tray entry.
 * All entries share one group key so the system can bundle them.
 */
package com.veldevan.privacypro.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.veldevan.privacypro.MainActivity

private const val CHANNEL_ALERTS = "privacypro_alerts"
private const val CHANNEL_SECURITY = "privacypro_security"
private const val CHANNEL_PROMO = "privacypro_promo"

const val NOTIFICATION_GROUP_KEY = "com.veldevan.privacypro.NOTIFICATIONS"

/**
 * Idempotent channel setup. Safe to call repeatedly. Called lazily before
 * any [postSystemNotification] attempt.
 */
fun ensureNotificationChannels(context: Context) {
    // Channels exist only from API 26 (O); earlier versions have none to create, so the function
    // returns.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // A null service leaves the channels unregistered without raising an error.
    val nm = context.getSystemService(NotificationManager::class.java) ?: return

    // Re-creating a channel with an existing id keeps the user's settings; only name and
    // description changes take effect, so editing importance here won't reach existing installs.
    val alerts = NotificationChannel(
        CHANNEL_ALERTS,
        "General Alerts",
        NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "App updates, premium events, and general PrivacyPro alerts."
        enableLights(true)
        enableVibration(true)
    }
    val security = NotificationChannel(
        CHANNEL_SECURITY,
        "Security & Scam Alerts",
        NotificationManager.IMPORTANCE_MAX
    ).apply {
        description = "Security incidents, scam/phishing detections, and breach alerts."
        enableLights(true)
        enableVibration(true)
    }
    val promo = NotificationChannel(
        CHANNEL_PROMO,
        "Features & Offers",
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        description = "New feature announcements and upgrade offers."
        enableVibration(false)
    }
    nm.createNotificationChannels(listOf(alerts, security, promo))
}

/** True when we can safely post to the system tray (SDK < 33 OR permission granted). */
fun hasPostNotificationsPermission(context: Context): Boolean {
    // Below API 33 (TIRAMISU) this permission is granted at install, so the check returns true.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ActivityCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    } else true
}

/** Pick the right channel based on notification type. */
fun channelFor(type: AppNotificationType): String = when (type) {
    // The when has no else branch, so adding an enum value fails compilation until it is mapped
    // here.
    AppNotificationType.SecurityAlert -> CHANNEL_SECURITY
    AppNotificationType.Premium       -> CHANNEL_PROMO
    AppNotificationType.Feature       -> CHANNEL_PROMO
    AppNotificationType.System,
    AppNotificationType.Info          -> CHANNEL_ALERTS
}

/**
 * Push a system (status-bar) notification. No-op when POST_NOTIFICATIONS is
 * not granted on API 33+. Uses the storage notification's [AppNotification.id]
 * for the system ID hash so subsequent calls with the same id replace.
 */
fun postSystemNotification(context: Context, n: AppNotification) {
    // Channels are created before the permission check, so they exist even when posting is
    // skipped.
    ensureNotificationChannels(context)
    if (!hasPostNotificationsPermission(context)) return

    // Tapping opens MainActivity with the `deep_link` extra.
    val tap = Intent(context, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the intent through
        // onNewIntent instead of stacking another instance.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        n.deepLink?.let { putExtra("deep_link", it) }
        putExtra("notif_id", n.id)
    }
    // The request code differs per id, so each notification keeps its own PendingIntent; with a
    // shared code, FLAG_UPDATE_CURRENT would overwrite earlier extras and every tap would open the
    // latest deep link.
    val pi = PendingIntent.getActivity(
        context,
        n.id.hashCode(),
        tap,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // ARGB literals above 0x7FFFFFFF don't fit an Int, so they are Longs; toInt below keeps the
    // low 32 bits, giving a negative Int with the same bit pattern.
    val color: Long = when (n.type) {
        AppNotificationType.SecurityAlert -> 0xFFFF3B30
        AppNotificationType.Premium       -> 0xFFFFB84D
        AppNotificationType.Feature,
        AppNotificationType.System        -> 0xFF49FF88
        AppNotificationType.Info          -> 0xFF0A84FF
    }

    val notif = NotificationCompat.Builder(context, channelFor(n.type))
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(n.title)
        .setContentText(n.body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
        .setAutoCancel(true)
        .setPriority(
            when (n.type) {
                // Priority only matters below API 26; on newer devices the channel importance
                // decides.
                AppNotificationType.SecurityAlert -> NotificationCompat.PRIORITY_MAX
                AppNotificationType.Premium -> NotificationCompat.PRIORITY_HIGH
                else -> NotificationCompat.PRIORITY_DEFAULT
            }
        )
        .setColor(color.toInt())
        .setContentIntent(pi)
        .setGroup(NOTIFICATION_GROUP_KEY)
        .build()

    runCatching {
        NotificationManagerCompat.from(context).notify(n.id.hashCode(), notif)
    }
    // runCatching swallows SecurityException if the user revoked the
    // permission between our check + notify.
}

/** Cancel the system notification matching [id]. Safe when none exists. */
fun cancelSystemNotification(context: Context, id: String) {
    // Uses the same hashCode as postSystemNotification, so the id must be exactly the string used
    // when posting.
    runCatching {
        NotificationManagerCompat.from(context).cancel(id.hashCode())
    }
}
