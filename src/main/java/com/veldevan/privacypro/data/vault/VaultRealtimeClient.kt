package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseJsonObject
import com.veldevan.privacypro.data.supabase.supabaseRequest
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

// The server holds a poll this long when nothing changes; below the HTTP read timeout (20 s).
private const val POLL_SECONDS = 15
// Pause after a failed poll or while signed out, so a dead server is not hammered.
private const val RETRY_DELAY_MS = 5_000L

/**
 * Tells the app when the signed-in user's vault rows change on the server (another device
 * pushed). The backend's realtime feed is a long poll: each answer carries a cursor over the
 * user's vault rows, and a cursor that moved means "pull now".
 */
object VaultRealtimeClient {
    /**
     * Emits once per change seen on the server while collected; the first answer only sets the
     * starting point. It starts itself on collection, since callers only collect.
     */
    val changes: Flow<Unit> = flow {
        val context = applicationContext() ?: return@flow
        var cursor: String? = null
        while (true) {
            val session = supabaseGetValidSession(context)
            if (session == null) {
                // Signed out: the next account starts from its own cursor.
                cursor = null
                delay(RETRY_DELAY_MS)
                continue
            }
            val next = runCatching { waitForVaultChange(session.accessToken, cursor) }.getOrNull()
            if (next == null) {
                delay(RETRY_DELAY_MS)
                continue
            }
            if (cursor != null && next != cursor) emit(Unit)
            cursor = next
        }
    }.flowOn(Dispatchers.IO)

    /** Blocks until the rows differ from [since] (or the poll times out); returns the new cursor. */
    private fun waitForVaultChange(accessToken: String, since: String?): String {
        val query = "timeout=$POLL_SECONDS" + (since?.let { "&since=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        val payload = supabaseRequest("GET", "/realtime/v1/vault-changes?$query", bearer = accessToken)
        return supabaseJsonObject(payload).getString("cursor")
    }

    // Nobody hands this object a Context (it is only collected), so it takes the process's
    // Application, the same one every caller's context leads to.
    private fun applicationContext(): Context? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }.getOrNull()
}
