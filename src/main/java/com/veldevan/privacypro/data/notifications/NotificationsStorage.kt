/*
 * Keeps the in-app notification inbox as one JSON array string inside an encrypted preferences
 * file. Every operation loads and parses the whole array, changes the list in memory and writes it
 * back in full, so each returned list reflects storage at that moment. Lists are ordered
 * newest-first by timestamp on both save and load. A single unreadable entry is dropped on its
 * own, and an unreadable array yields an empty inbox.
 */
package com.veldevan.privacypro.data.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_FILE = "app_notifications"
/**
 * The whole array lives under this one key; parseNotification must read the same short field names
 * that serializeNotification writes.
 */
private const val KEY_LIST = "items_v1"

fun notificationsPrefs(context: Context): SharedPreferences {
    // getOrCreate returns the same Keystore key on later calls, so the file stays readable across
    // launches.
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        PREFS_FILE,
        masterKey,
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

fun loadNotifications(context: Context): List<AppNotification> {
    val raw = notificationsPrefs(context).getString(KEY_LIST, null) ?: return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // This inner runCatching drops only the bad element; the outer one covers a
                // malformed array string.
                runCatching { add(parseNotification(arr.getJSONObject(i))) }
            }
        }.sortedByDescending { it.timestampMs }
    }.getOrDefault(emptyList())
}

fun saveNotifications(context: Context, items: List<AppNotification>) {
    val prefs = notificationsPrefs(context)
    val arr = JSONArray()
    // apply writes to disk asynchronously, but the in-memory preferences already hold the new
    // value, so an immediate load sees it.
    items.sortedByDescending { it.timestampMs }.forEach { n -> arr.put(serializeNotification(n)) }
    prefs.edit().putString(KEY_LIST, arr.toString()).apply()
}

fun pushNotification(context: Context, n: AppNotification): List<AppNotification> {
    // The new item goes first, any stored entry with the same id is removed, and the list is
    // capped at 500. With 500 stored plus one new id, the oldest-timestamp entry is dropped, which
    // is the pushed one when it is older than all. Saving sorts by timestamp as well.
    val updated = (listOf(n) + loadNotifications(context).filter { it.id != n.id })
        .sortedByDescending { it.timestampMs }.take(500)
    saveNotifications(context, updated)
    return loadNotifications(context)
}

fun markNotificationRead(context: Context, id: String): List<AppNotification> {
    // An unknown id leaves every item unchanged, but the list is still rewritten.
    val updated = loadNotifications(context).map { if (it.id == id) it.copy(isRead = true) else it }
    saveNotifications(context, updated)
    return updated
}

fun markAllNotificationsRead(context: Context): List<AppNotification> {
    val updated = loadNotifications(context).map { it.copy(isRead = true) }
    saveNotifications(context, updated)
    return updated
}

fun deleteNotification(context: Context, id: String): List<AppNotification> {
    val updated = loadNotifications(context).filter { it.id != id }
    saveNotifications(context, updated)
    return updated
}

fun clearNotifications(context: Context): List<AppNotification> {
    saveNotifications(context, emptyList())
    return emptyList()
}

fun unreadNotificationCount(context: Context): Int =
    loadNotifications(context).count { !it.isRead }

private fun serializeNotification(n: AppNotification): JSONObject {
    return JSONObject()
        .put("id", n.id)
        .put("title", n.title)
        .put("body", n.body)
        .put("ts", n.timestampMs)
        .put("type", n.type.name)
        .putOpt("deep", n.deepLink)
        .put("read", n.isRead)
        .putOpt("ex", n.extraJson)
}

private fun parseNotification(o: JSONObject): AppNotification {
    // A blank or missing id falls back to the timestamp text; for example, ts 42 gives id "42".
    val id = o.optString("id").ifBlank { o.optString("ts") }
    return AppNotification(
        id = id,
        title = o.optString("title"),
        body = o.optString("body"),
        timestampMs = o.optLong("ts", System.currentTimeMillis()),
        type = runCatching { AppNotificationType.valueOf(o.optString("type")) }
            .getOrDefault(AppNotificationType.Info),
        deepLink = o.optString("deep").ifBlank { null },
        isRead = o.optBoolean("read", false),
        extraJson = o.optString("ex").takeIf { it.isNotBlank() }
    )
}
