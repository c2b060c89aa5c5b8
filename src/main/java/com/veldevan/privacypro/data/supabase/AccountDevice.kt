/*
 * Describes one device registered to an account, with its identity, metadata, slot and last-seen
 * time.
 */
package com.veldevan.privacypro.data.supabase

data class AccountDevice(
    val id: Long,
    val deviceId: String,
    val platform: String,
    val deviceName: String?,
    val osVersion: String?,
    val appVersion: String?,
    val slot: String,
    val lastSeenAt: String?,
)
