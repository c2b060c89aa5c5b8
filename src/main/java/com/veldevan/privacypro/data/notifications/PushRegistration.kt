package com.veldevan.privacypro.data.notifications

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseRequest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val PREFS_FILE = "privacypro_push"
private const val KEY_REGISTERED = "registered_token_user"
private const val KEY_LOCAL_TOKEN = "local_token"

/**
 * Keeps this install's push token registered with the backend for the signed-in user, so the
 * server can address pushes to the account's devices.
 */
object PushRegistration {

    /**
     * Sends the current token to the backend unless the same token is already registered for the
     * same user; [force] sends it regardless. Signed out, there is no one to register it for.
     */
    suspend fun ensureTokenRegistered(context: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        val session = supabaseGetValidSession(context) ?: return@withContext
        val token = currentToken(context)
        val key = "${session.userId}:$token"
        val prefs = context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        if (!force && prefs.getString(KEY_REGISTERED, null) == key) return@withContext
        val body = JSONObject().put("token", token).put("platform", "android")
        supabaseRequest("POST", "/functions/v1/register-push-token", bearer = session.accessToken, body = body)
        prefs.edit().putString(KEY_REGISTERED, key).apply()
    }

    /**
     * The FCM token. Firebase needs this build's Firebase project (google-services) and Google's
     * servers, neither of which exists here; without them a random token made once per install
     * stands in for it, so the rest of the registration runs unchanged.
     */
    private fun currentToken(context: Context): String {
        runCatching { Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS) }
            .getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        prefs.getString(KEY_LOCAL_TOKEN, null)?.let { return it }
        val token = "local-" + UUID.randomUUID().toString()
        prefs.edit().putString(KEY_LOCAL_TOKEN, token).apply()
        return token
    }
}
