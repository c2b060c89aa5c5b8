/*
 * Keeps the "What's new" entries of this install: seeded once on the first run from the app's own
 * feature strings, then shown until the user dismisses them one by one or clears them all. Every
 * entry still stored counts as unread, so the badge is the number of entries left.
 */
package com.veldevan.privacypro.data.notifications

import android.content.Context
import com.veldevan.privacypro.BuildConfig
import com.veldevan.privacypro.R
import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_FILE = "privacypro_whats_new"
private const val KEY_ENTRIES = "entries_v1"
private const val KEY_SEEDED = "seeded"

/**
 * One "What's new" card. [category] is one of feature, improvement, new_tool, premium, security
 * (the whats_new_filter_* chips); [version] is the release that brought it.
 */
data class WhatsNewEntry(
    val id: String,
    val title: String,
    val body: String,
    val category: String,
    val version: String,
    val timestampMs: Long,
)

/** The entries still shown, newest first. */
fun loadWhatsNew(context: Context): List<WhatsNewEntry> {
    val raw = whatsNewPrefs(context).getString(KEY_ENTRIES, null) ?: return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            WhatsNewEntry(
                id = o.getString("id"),
                title = o.optString("title"),
                body = o.optString("body"),
                category = o.optString("category"),
                version = o.optString("version"),
                timestampMs = o.optLong("ts"),
            )
        }.sortedByDescending { it.timestampMs }
    }.getOrDefault(emptyList())
}

/**
 * Stores this release's entries on the first run only; a later run (or a cleared list) is left
 * alone, so dismissed entries do not come back.
 */
fun seedWhatsNewIfNeeded(context: Context) {
    val prefs = whatsNewPrefs(context)
    if (prefs.getBoolean(KEY_SEEDED, false)) return
    val now = System.currentTimeMillis()
    // The release's tools, each with the text its All features card already uses; the order
    // gives each a distinct time so the list keeps it.
    val seeds = listOf(
        Triple("scam_check", "new_tool", R.string.feature_scam_title to R.string.feature_scam_subtitle),
        Triple("privacy_ai", "premium", R.string.feature_privacy_ai_title to R.string.feature_privacy_ai_subtitle),
        Triple("vault", "security", R.string.feature_vault_title to R.string.feature_vault_subtitle),
        Triple("authenticator", "feature", R.string.feature_authenticator_title to R.string.feature_authenticator_subtitle),
        Triple("scan", "improvement", R.string.feature_scan_title to R.string.feature_scan_subtitle),
    )
    val entries = seeds.mapIndexed { i, (id, category, text) ->
        WhatsNewEntry(
            id = "${BuildConfig.VERSION_NAME}_$id",
            title = context.getString(text.first),
            body = context.getString(text.second),
            category = category,
            version = BuildConfig.VERSION_NAME,
            timestampMs = now - i,
        )
    }
    saveWhatsNew(context, entries)
    prefs.edit().putBoolean(KEY_SEEDED, true).apply()
}

/** Removes the entry with [id]; an unknown id changes nothing. */
fun dismissWhatsNewEntry(context: Context, id: String) {
    saveWhatsNew(context, loadWhatsNew(context).filter { it.id != id })
}

/** Removes every entry. */
fun clearAllWhatsNew(context: Context) {
    saveWhatsNew(context, emptyList())
}

/** The number of entries not dismissed yet: the What's new badge. */
fun unreadWhatsNewCount(context: Context): Int = loadWhatsNew(context).size

private fun saveWhatsNew(context: Context, entries: List<WhatsNewEntry>) {
    val arr = JSONArray()
    entries.forEach { e ->
        arr.put(
            JSONObject()
                .put("id", e.id)
                .put("title", e.title)
                .put("body", e.body)
                .put("category", e.category)
                .put("version", e.version)
                .put("ts", e.timestampMs),
        )
    }
    // commit: the screen reloads the list right after a dismiss.
    whatsNewPrefs(context).edit().putString(KEY_ENTRIES, arr.toString()).commit()
}

private fun whatsNewPrefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
