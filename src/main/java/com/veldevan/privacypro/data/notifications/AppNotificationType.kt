/*
 * Categories that choose a notification's system channel, color and priority.
 */
package com.veldevan.privacypro.data.notifications

enum class AppNotificationType {
    Info,
    SecurityAlert,
    Premium,
    Feature,
    System
}
