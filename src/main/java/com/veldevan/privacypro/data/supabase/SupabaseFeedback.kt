package com.veldevan.privacypro.data.supabase

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a Help & feedback message to the backend's submit-feedback function. A signed-in user's
 * token goes along so the team can reply on the account; signed out, the anon key carries it.
 * True when the server stored it; a refusal or network fault is a failed Result.
 */
suspend fun supabaseSubmitFeedback(
    context: Context,
    name: String,
    email: String,
    category: String,
    subject: String,
    message: String,
): Result<Boolean> = withContext(Dispatchers.IO) {
    runCatching {
        val session = supabaseGetValidSession(context)
        val body = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("category", category)
            .put("subject", subject)
            .put("message", message)
        val r = supabaseJsonObject(
            supabaseRequest("POST", "/functions/v1/submit-feedback", bearer = session?.accessToken, body = body),
        )
        r.optBoolean("ok")
    }
}
