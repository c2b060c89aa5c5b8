package com.veldevan.privacypro.data.supabase

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.BuildConfig
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A signed-in Supabase session. [expiresAt] is the access token's expiry in epoch seconds;
 * [displayName] is the account's full name when the backend knows one.
 */
data class SupabaseSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val expiresAt: Long,
    val email: String? = null,
    val displayName: String? = null,
)

// Refresh a little early so a token does not expire between the check and the request.
private const val EXPIRY_MARGIN_SECONDS = 60L

private val supabaseSessionPrefsRef = AtomicReference<SharedPreferences?>(null)

/**
 * The encrypted prefs file that PremiumPrefs also reads (access_token, refresh_token,
 * display_name, email_verified_local), built the same way so both see the same values.
 */
private fun supabaseSessionPrefs(context: Context): SharedPreferences {
    supabaseSessionPrefsRef.get()?.let { return it }
    val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    val prefs = EncryptedSharedPreferences.create(
        "supabase_session",
        masterKeyAlias,
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    return if (supabaseSessionPrefsRef.compareAndSet(null, prefs)) prefs else supabaseSessionPrefsRef.get() ?: prefs
}

/** The stored session, possibly expired; null when signed out. */
fun loadSupabaseSession(context: Context): SupabaseSession? {
    val prefs = supabaseSessionPrefs(context)
    val accessToken = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() } ?: return null
    val refreshToken = prefs.getString("refresh_token", null)?.takeIf { it.isNotBlank() } ?: return null
    val userId = prefs.getString("user_id", null)?.takeIf { it.isNotBlank() } ?: return null
    return SupabaseSession(
        accessToken = accessToken,
        refreshToken = refreshToken,
        userId = userId,
        expiresAt = prefs.getLong("expires_at", 0L),
        email = prefs.getString("email", null),
        displayName = prefs.getString("display_name", null),
    )
}

/** Stores [session] as the signed-in session, stamped with the backend that issued it. */
fun saveSupabaseSession(context: Context, session: SupabaseSession) {
    val editor = supabaseSessionPrefs(context).edit()
        .putString("access_token", session.accessToken)
        .putString("refresh_token", session.refreshToken)
        .putString("user_id", session.userId)
        .putLong("expires_at", session.expiresAt)
        .putString("email", session.email)
        .putString("backend_url", BuildConfig.SUPABASE_URL)
    // A refreshed session often lacks the name; keep the one stored at sign-in then.
    if (!session.displayName.isNullOrBlank()) editor.putString("display_name", session.displayName)
    // commit, not apply: callers read the session back right away, some from other threads.
    editor.commit()
}

/** Forgets the signed-in session, together with the local verified flag kept in the same file. */
fun clearSupabaseSession(context: Context) {
    supabaseSessionPrefs(context).edit().clear().commit()
}

/** The backend URL a stored session was issued by, or null for one saved before it was recorded. */
internal fun storedSessionBackendUrl(context: Context): String? =
    supabaseSessionPrefs(context).getString("backend_url", null)

/**
 * The stored session with a usable access token: an expired one is refreshed and saved.
 * Null when signed out or when the refresh fails, so callers treat both as "no session".
 */
suspend fun supabaseGetValidSession(context: Context): SupabaseSession? = withContext(Dispatchers.IO) {
    val stored = loadSupabaseSession(context) ?: return@withContext null
    if (!stored.isExpired()) return@withContext stored
    val refreshed = runCatching { supabaseRefreshSession(stored.refreshToken) }.getOrNull()
        ?: return@withContext null
    saveSupabaseSession(context, refreshed)
    refreshed
}

/**
 * False only when the backend says the session is over (refresh refused, user gone or token
 * rejected); network faults throw, and callers count those as alive.
 */
suspend fun supabaseIsSessionAlive(context: Context): Boolean = withContext(Dispatchers.IO) {
    var session = loadSupabaseSession(context) ?: return@withContext false
    try {
        if (session.isExpired()) {
            session = supabaseRefreshSession(session.refreshToken)
            saveSupabaseSession(context, session)
        }
        supabaseRequest("GET", "/auth/v1/user", bearer = session.accessToken)
        true
    } catch (e: SupabaseHttpException) {
        if (e.status in 400..499) false else throw e
    }
}

/** Trades a refresh token for a new session; the backend rotates the refresh token. */
internal fun supabaseRefreshSession(refreshToken: String): SupabaseSession {
    val body = JSONObject().put("refresh_token", refreshToken)
    val payload = supabaseRequest("POST", "/auth/v1/token?grant_type=refresh_token", body = body)
    return sessionFromAuthJson(supabaseJsonObject(payload))
        ?: throw IllegalStateException("The server returned no session")
}

private fun SupabaseSession.isExpired(): Boolean =
    expiresAt - EXPIRY_MARGIN_SECONDS <= System.currentTimeMillis() / 1000

/**
 * A session from a GoTrue token answer, or null when the answer holds only a user (as a sign-up
 * that still needs its e-mail confirmed does).
 */
internal fun sessionFromAuthJson(json: JSONObject): SupabaseSession? {
    val accessToken = json.stringOrNull("access_token")?.takeIf { it.isNotBlank() } ?: return null
    val refreshToken = json.stringOrNull("refresh_token").orEmpty()
    val user = json.optJSONObject("user")
    val expiresAt = json.optLong("expires_at", 0L).takeIf { it > 0 }
        ?: (System.currentTimeMillis() / 1000 + json.optLong("expires_in", 3600L))
    return SupabaseSession(
        accessToken = accessToken,
        refreshToken = refreshToken,
        userId = user?.stringOrNull("id").orEmpty(),
        expiresAt = expiresAt,
        email = user?.stringOrNull("email"),
        displayName = user?.optJSONObject("user_metadata")?.stringOrNull("full_name")?.takeIf { it.isNotBlank() },
    )
}
