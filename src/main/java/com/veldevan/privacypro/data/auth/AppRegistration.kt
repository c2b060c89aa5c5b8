package com.veldevan.privacypro.data.auth

import android.content.Context

private const val PREFS_FILE = "privacypro_auth"
private const val KEY_APP_REGISTERED = "app_registered"

// A plain flag, not a secret: it only says this install has finished sign-in once; the tokens
// themselves live in the encrypted session store.
private fun authPrefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

/** True once this install has completed a sign-in (and not signed out since). */
fun isAppRegistered(context: Context): Boolean =
    authPrefs(context).getBoolean(KEY_APP_REGISTERED, false)

/** Marks this install as signed in, or clears the mark on sign-out. */
fun setAppRegistered(context: Context, registered: Boolean) {
    // commit: the session watchers read the flag right after setting it.
    authPrefs(context).edit().putBoolean(KEY_APP_REGISTERED, registered).commit()
}
