/*
 * Stores whether the welcome screen was seen as a boolean in private app-wide SharedPreferences.
 */
package com.veldevan.privacypro.data.onboarding

import android.content.Context

private const val PREFS_FILE = "privacypro_onboarding"
private const val KEY_WELCOME_SEEN = "welcome_seen_v1"

private fun welcomePrefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

/**
 * Returns false until setWelcomeSeen has stored a value.
 */
fun hasSeenWelcome(context: Context): Boolean =
    welcomePrefs(context).getBoolean(KEY_WELCOME_SEEN, false)

fun setWelcomeSeen(context: Context, seen: Boolean) {
    welcomePrefs(context).edit().putBoolean(KEY_WELCOME_SEEN, seen).apply()
}
