package com.veldevan.privacypro.data.supabase

import android.content.Context
import com.veldevan.privacypro.BuildConfig
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sign-up and the UI that calls it agree on this text: a sign-up that returns no session (the
 * e-mail must be confirmed first) throws it, and the UI switches to code entry on "confirm your email".
 */
internal const val SIGN_UP_NEEDS_CONFIRMATION =
    "Account created. Please confirm your email with the code we sent you, then sign in."

/** Signs in with e-mail and password. */
suspend fun supabaseSignIn(email: String, password: String): SupabaseSession = withContext(Dispatchers.IO) {
    val body = JSONObject().put("email", email.trim()).put("password", password)
    val payload = supabaseRequest("POST", "/auth/v1/token?grant_type=password", body = body)
    sessionFromAuthJson(supabaseJsonObject(payload)) ?: throw IllegalStateException("Sign-in failed: no session returned")
}

/**
 * Creates an account. When the backend wants the e-mail confirmed first it returns no session,
 * and this throws [SIGN_UP_NEEDS_CONFIRMATION] so the UI moves to the code screen.
 */
suspend fun supabaseSignUp(email: String, password: String, fullName: String): SupabaseSession =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("data", JSONObject().put("full_name", fullName.trim()))
        val payload = supabaseRequest("POST", "/auth/v1/signup", body = body)
        sessionFromAuthJson(supabaseJsonObject(payload)) ?: throw IllegalStateException(SIGN_UP_NEEDS_CONFIRMATION)
    }

/**
 * Checks an e-mailed code and returns the session it opens. [type] is GoTrue's OTP type
 * ("signup", "recovery", "email"); without one it is the sign-up confirmation.
 */
suspend fun supabaseVerifyOtp(email: String, token: String, type: String?): SupabaseSession =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("type", type?.takeIf { it.isNotBlank() } ?: "signup")
            .put("email", email.trim())
            .put("token", token.trim())
        val payload = supabaseRequest("POST", "/auth/v1/verify", body = body)
        sessionFromAuthJson(supabaseJsonObject(payload)) ?: throw IllegalStateException("Verification failed: no session returned")
    }

/**
 * Signs in with a token from Google (an ID token) or Facebook (an access token); the backend
 * checks the token with the provider and opens a session for its account.
 */
suspend fun supabaseSignInWithOAuthToken(
    provider: String,
    idToken: String? = null,
    accessToken: String? = null,
): SupabaseSession = withContext(Dispatchers.IO) {
    require(!idToken.isNullOrBlank() || !accessToken.isNullOrBlank()) { "No $provider token to sign in with" }
    val body = JSONObject().put("provider", provider)
    idToken?.let { body.put("id_token", it) }
    accessToken?.let { body.put("access_token", it) }
    val payload = supabaseRequest("POST", "/auth/v1/token?grant_type=id_token", body = body)
    sessionFromAuthJson(supabaseJsonObject(payload)) ?: throw IllegalStateException("Sign-in failed: no session returned")
}

/** Sends the sign-up confirmation code to [email] again. */
suspend fun supabaseResendConfirmationEmail(email: String) {
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("type", "signup").put("email", email.trim())
        supabaseRequest("POST", "/auth/v1/resend", body = body)
    }
}

/** Asks the backend to e-mail a password-reset code to [email]. */
suspend fun supabaseResetPasswordRequest(email: String) {
    withContext(Dispatchers.IO) {
        supabaseRequest("POST", "/auth/v1/recover", body = JSONObject().put("email", email.trim()))
    }
}

/** Sets a new password on the account the access token belongs to. */
suspend fun supabaseUpdatePassword(accessToken: String, password: String) {
    withContext(Dispatchers.IO) {
        supabaseRequest("PUT", "/auth/v1/user", bearer = accessToken, body = JSONObject().put("password", password))
    }
}

/** The MFA factors of the signed-in account, verified or not. */
suspend fun supabaseListMfaFactors(accessToken: String): List<MfaFactor> = withContext(Dispatchers.IO) {
    val user = supabaseJsonObject(supabaseRequest("GET", "/auth/v1/user", bearer = accessToken))
    val factors = user.optJSONArray("factors") ?: return@withContext emptyList()
    (0 until factors.length()).mapNotNull { i ->
        val f = factors.optJSONObject(i) ?: return@mapNotNull null
        MfaFactor(
            id = f.optString("id"),
            type = f.optString("factor_type"),
            status = f.optString("status"),
            friendlyName = f.stringOrNull("friendly_name"),
        )
    }
}

/** Starts an MFA challenge on [factorId] and returns the challenge id to verify against. */
suspend fun supabaseChallengeFactor(accessToken: String, factorId: String): String = withContext(Dispatchers.IO) {
    val payload = supabaseRequest("POST", "/auth/v1/factors/${urlPart(factorId)}/challenge", bearer = accessToken, body = JSONObject())
    supabaseJsonObject(payload).stringOrNull("id")?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("The server started no MFA challenge")
}

/** Answers an MFA challenge with the authenticator code; the session returned is at aal2. */
suspend fun supabaseVerifyFactor(
    accessToken: String,
    factorId: String,
    challengeId: String,
    code: String,
): SupabaseSession = withContext(Dispatchers.IO) {
    val body = JSONObject().put("challenge_id", challengeId).put("code", code.trim())
    val payload = supabaseRequest("POST", "/auth/v1/factors/${urlPart(factorId)}/verify", bearer = accessToken, body = body)
    sessionFromAuthJson(supabaseJsonObject(payload)) ?: throw IllegalStateException("MFA verification failed: no session returned")
}

/**
 * A session stored by a build that talked to another backend holds tokens this backend cannot
 * refresh or accept, so it is dropped (the user signs in again); otherwise the session is stamped
 * as this backend's. Runs once per stored session: after it, the stamp matches.
 */
suspend fun supabaseMigrateLegacyBackendIfNeeded(context: Context) {
    withContext(Dispatchers.IO) {
        val session = loadSupabaseSession(context) ?: return@withContext
        when (storedSessionBackendUrl(context)) {
            BuildConfig.SUPABASE_URL -> Unit
            // Saved before sessions were stamped: nothing says it came from elsewhere.
            null -> saveSupabaseSession(context, session)
            else -> clearSupabaseSession(context)
        }
    }
}

private fun urlPart(value: String): String = URLEncoder.encode(value, "UTF-8")
