/*
 * Immutable record of one in-app notification, stored as JSON and posted to the tray.
 */
package com.veldevan.privacypro.data.notifications

data class AppNotification(
    val id: String,
    val title: String,
    val body: String,
    val timestampMs: Long,
    val type: AppNotificationType,
    val deepLink: String? = null,
    val isRead: Boolean = false,
    val extraJson: String? = null
)
