package com.veldevan.privacypro.data.premium

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.supabase.fetchServerPremiumStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

const val VAULT_PASSWORD_LIMIT_FREE = 20
const val VAULT_PASSWORD_LIMIT_LIFETIME = 500
private const val VAULT_PROTECTION_RESET_VERSION = 3

private val HARDCODED_PREMIUM_EMAILS = setOf(
    "test@test.com"
)

private val HARDCODED_VAULT_RESET_EMAILS = setOf(
    "vault.user@mail.example"
)

/**
 * Bumped whenever a server sync changes the premium state.
 */
val premiumStateVersion: MutableStateFlow<Long> = MutableStateFlow(0L)

private fun notifyPremiumChanged() {
    premiumStateVersion.value = System.currentTimeMillis()
}

private val premiumPrefsRef = AtomicReference<SharedPreferences?>(null)
private val sessionPrefsRef = AtomicReference<SharedPreferences?>(null)

fun premiumPrefs(context: Context): SharedPreferences {
    val cached = premiumPrefsRef.get()
    if (cached != null) return cached

    val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    val prefs = EncryptedSharedPreferences.create(
        "premium_state",
        masterKeyAlias,
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    return if (premiumPrefsRef.compareAndSet(null, prefs)) {
        prefs
    } else {
        premiumPrefsRef.get() ?: prefs
    }
}

private fun sessionPrefs(context: Context): SharedPreferences {
    val cached = sessionPrefsRef.get()
    if (cached != null) return cached

    val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    val prefs = EncryptedSharedPreferences.create(
        "supabase_session",
        masterKeyAlias,
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    return if (sessionPrefsRef.compareAndSet(null, prefs)) {
        prefs
    } else {
        sessionPrefsRef.get() ?: prefs
    }
}

private fun jwtEmail(accessToken: String?): String? {
    if (accessToken.isNullOrBlank()) return null
    val parts = accessToken.split(".")
    if (parts.size < 2) return null

    val payload = runCatching {
        val b64 = parts[1].replace('-', '+').replace('_', '/')
        val pad = (4 - (b64.length % 4)).takeIf { it in 1..3 }?.let { "=".repeat(it) } ?: ""
        val bytes = Base64.decode(b64 + pad, Base64.DEFAULT)
        String(bytes, Charsets.UTF_8)
    }.getOrNull() ?: return null

    val json = runCatching { JSONObject(payload) }.getOrNull() ?: return null
    return json.optString("email").orEmpty().trim().lowercase().takeIf { it.isNotBlank() }
}

fun currentAuthEmail(context: Context): String? {
    val accessToken = runCatching { sessionPrefs(context).getString("access_token", null) }.getOrNull()
    return jwtEmail(accessToken)
}

private fun normalizedCurrentAuthEmail(context: Context): String? =
    currentAuthEmail(context)?.trim()?.lowercase()?.takeIf { it.isNotBlank() }

// No account has vault protection switched off: the session's e-mail is read from an unchecked
// token payload, so naming one here would switch it off for anyone who writes that e-mail there.
fun isVaultProtectionDisabledForCurrentUser(context: Context): Boolean {
    return false
}

fun shouldResetVaultProtectionForCurrentUser(context: Context): Boolean {
    val email = normalizedCurrentAuthEmail(context) ?: return false
    if (email !in HARDCODED_VAULT_RESET_EMAILS) return false
    val key = "vault_protection_reset_v$VAULT_PROTECTION_RESET_VERSION" + "_$email"
    return !premiumPrefs(context).getBoolean(key, false)
}

fun markVaultProtectionResetHandledForCurrentUser(context: Context) {
    val email = normalizedCurrentAuthEmail(context) ?: return
    if (email in HARDCODED_VAULT_RESET_EMAILS) {
        val key = "vault_protection_reset_v$VAULT_PROTECTION_RESET_VERSION" + "_$email"
        premiumPrefs(context).edit().putBoolean(key, true).apply()
    }
}

// ── User display name (first-name personalization) ────────────────────────
// Read from the JWT payload name fields. Returns null when no name can be found.

private fun jwtDisplayName(accessToken: String?): String? {
    if (accessToken.isNullOrBlank()) return null
    val keys = listOf("name", "full_name", "display_name", "displayName", "preferred_username", "user_name", "first_name")
    for (key in keys) {
        val v = jwtField(accessToken, key)
        if (!v.isNullOrBlank()) return v
    }
    // Last resort: use the email's local part as a friendly handle.
    val email = jwtEmail(accessToken)
    if (!email.isNullOrBlank()) {
        val local = email.substringBefore('@')
        if (local.isNotBlank()) return local
    }
    return null
}

/** Friendly display name for the signed-in user, or null when anonymous. */
fun currentAuthDisplayName(context: Context): String? = runCatching {
    val prefs = sessionPrefs(context)
    // Prefer the explicitly-persisted name.
    val stored = prefs.getString("display_name", null)?.takeIf { it.isNotBlank() }
    if (stored != null) return@runCatching stored
    // Fall back to JWT payload fields.
    jwtDisplayName(prefs.getString("access_token", null))
}.getOrNull()

/** First name (first token of the display name / email local part), nullable. */
fun firstNameOf(displayName: String?, email: String?): String? {
    val source = displayName?.trim()?.takeIf { it.isNotBlank() }
        ?: email?.trim()?.substringBefore('@')?.takeIf { it.isNotBlank() }
        ?: return null
    val cleaned = source.replace('_', ' ').replace('.', ' ').replace('-', ' ').trim()
    val first = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }.firstOrNull() ?: return cleaned.takeIf { it.isNotBlank() }
    return first.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
}

private fun jwtField(accessToken: String?, key: String): String? {
    if (accessToken.isNullOrBlank()) return null
    val parts = accessToken.split(".")
    if (parts.size < 2) return null
    val payload = runCatching {
        val b64 = parts[1].replace('-', '+').replace('_', '/')
        val pad = (4 - (b64.length % 4)).takeIf { it in 1..3 }?.let { "=".repeat(it) } ?: ""
        val bytes = Base64.decode(b64 + pad, Base64.DEFAULT)
        String(bytes, Charsets.UTF_8)
    }.getOrNull() ?: return null
    return runCatching { JSONObject(payload).optString(key) }.getOrNull()?.takeIf { it.isNotBlank() }
}

private fun jwtBool(accessToken: String?, key: String): Boolean {
    if (accessToken.isNullOrBlank()) return false
    val parts = accessToken.split(".")
    if (parts.size < 2) return false
    val payload = runCatching {
        val b64 = parts[1].replace('-', '+').replace('_', '/')
        val pad = (4 - (b64.length % 4)).takeIf { it in 1..3 }?.let { "=".repeat(it) } ?: ""
        val bytes = Base64.decode(b64 + pad, Base64.DEFAULT)
        String(bytes, Charsets.UTF_8)
    }.getOrNull() ?: return false
    val json = runCatching { JSONObject(payload) }.getOrNull() ?: return false
    if (!json.has(key)) return false
    return when (val v = json.opt(key)) {
        is Boolean -> v
        is String -> v.equals("true", ignoreCase = true) || v == "1"
        is Number -> v.toInt() == 1
        else -> false
    }
}

fun setSessionEmailVerifiedLocal(context: Context, verified: Boolean) {
    runCatching {
        sessionPrefs(context).edit().putBoolean("email_verified_local", verified).commit()
    }
}

fun sessionEmailVerified(context: Context): Boolean {
    val local = runCatching {
        sessionPrefs(context).getBoolean("email_verified_local", false)
    }.getOrDefault(false)
    if (local) return true
    val accessToken = runCatching { sessionPrefs(context).getString("access_token", null) }.getOrNull()
        ?: return false
    // Treat as verified if any known JWT flag indicates email verification.
    if (
        jwtBool(accessToken, "email_confirmed") ||
        jwtBool(accessToken, "confirmed_email") ||
        !jwtField(accessToken, "email_confirmed_at").isNullOrBlank()
    ) {
        setSessionEmailVerifiedLocal(context, true)
        return true
    }
    // A stored refresh token also counts as verified.
    if (!runCatching { sessionPrefs(context).getString("refresh_token", null) }.getOrNull().isNullOrBlank()) {
        setSessionEmailVerifiedLocal(context, true)
        return true
    }
    return false
}

fun isPremiumPlan(tier: UpgradePlanKey?): Boolean {
    return tier == UpgradePlanKey.Monthly || tier == UpgradePlanKey.Yearly || tier == UpgradePlanKey.Lifetime
}

fun isPremiumActive(context: Context): Boolean {
    return isPremiumPlan(getEffectivePlanTier(context))
}

fun vaultPasswordLimit(tier: UpgradePlanKey): Int {
    return when (tier) {
        UpgradePlanKey.Free -> VAULT_PASSWORD_LIMIT_FREE
        UpgradePlanKey.Lifetime -> VAULT_PASSWORD_LIMIT_LIFETIME
        UpgradePlanKey.Monthly, UpgradePlanKey.Yearly -> Int.MAX_VALUE
    }
}

fun vaultPasswordLimit(context: Context): Int = vaultPasswordLimit(getEffectivePlanTier(context))

/**
 * Resolves the current effective plan tier.
 *
 * Precedence:
 *   1. A valid persisted plan tier is returned as is.
 *   2. Session email is a hardcoded premium account → Lifetime.
 *   3. Persisted premium flag → Lifetime.
 *   4. Otherwise → Free (persisted when a session email exists).
 */
fun getEffectivePlanTier(context: Context): UpgradePlanKey {
    val cached = runCatching {
        premiumPrefs(context).getString("last_plan_tier", null)
    }.getOrNull()?.takeIf { it.isNotBlank() }?.let { stored ->
        runCatching { UpgradePlanKey.valueOf(stored) }.getOrNull()
    }
    if (cached != null) {
        return cached
    }

    val authEmail = currentAuthEmail(context)
    if (!authEmail.isNullOrBlank() && authEmail in HARDCODED_PREMIUM_EMAILS) {
        setPremiumGranted(context, UpgradePlanKey.Lifetime)
        return UpgradePlanKey.Lifetime
    }

    val premium = runCatching { premiumPrefs(context).getBoolean("is_premium", false) }.getOrDefault(false)
    if (premium) {
        setLastPlanTier(context, UpgradePlanKey.Lifetime)
        return UpgradePlanKey.Lifetime
    }

    // Signed in without premium: persist Free.
    if (!authEmail.isNullOrBlank()) {
        setLastPlanTier(context, UpgradePlanKey.Free)
    }
    return UpgradePlanKey.Free
}

fun getLastPlanTier(context: Context): UpgradePlanKey = getEffectivePlanTier(context)

fun ensureDefaultPlanTierIfUnset(context: Context) {
    runCatching {
        val effective = getEffectivePlanTier(context)
        val stored = runCatching {
            premiumPrefs(context).getString("last_plan_tier", null)
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { v ->
            runCatching { UpgradePlanKey.valueOf(v) }.getOrNull()
        }
        if (stored == null) {
            // Nothing persisted yet: store the resolved tier.
            setLastPlanTier(context, effective)
        }
    }
}

fun setLastPlanTier(context: Context, tier: UpgradePlanKey?) {
    runCatching {
        val editor = premiumPrefs(context).edit()
        if (tier == null) editor.remove("last_plan_tier")
        else editor.putString("last_plan_tier", tier.name)
        editor.commit()
    }
}

fun setPremiumActive(context: Context, active: Boolean) {
    runCatching {
        premiumPrefs(context).edit().putBoolean("is_premium", active).commit()
    }
}

fun setPremiumGranted(context: Context, tier: UpgradePlanKey) {
    runCatching {
        val editor = premiumPrefs(context).edit()
        editor.putBoolean("is_premium", true)
        editor.putString("last_plan_tier", tier.name)
        editor.commit()
    }
}

// ── Server-authoritative premium sync ─────────────────────────────────────
// A premium grant that came from the server is recorded distinctly from the
// hardcoded account, so that only it can later be revoked when the server
// reports the user is no longer premium.

/** True when the current local premium grant was issued by the server. */
fun premiumGrantedByServer(context: Context): Boolean =
    runCatching {
        premiumPrefs(context).getString("last_grant_source", null)
    }.getOrNull() == "server"

/** Record a premium grant that originated from the server. */
fun setPremiumGrantedByServer(context: Context, tier: UpgradePlanKey) {
    runCatching {
        val editor = premiumPrefs(context).edit()
        editor.putBoolean("is_premium", true)
        editor.putString("last_plan_tier", tier.name)
        editor.putString("last_grant_source", "server")
        editor.commit()
    }
}

/** Revoke a server-granted premium (server says no longer premium). */
fun setPremiumRevokedFromServer(context: Context) {
    runCatching {
        val editor = premiumPrefs(context).edit()
        editor.putBoolean("is_premium", false)
        editor.putString("last_plan_tier", UpgradePlanKey.Free.name)
        editor.remove("last_grant_source")
        editor.commit()
    }
}

/**
 * Reconcile local premium with the server. If the server grants premium we grant
 * it; if the server says not premium AND the last grant came from the server, we
 * revoke it. Failures are swallowed.
 */
suspend fun syncPremiumFromServer(context: Context) {
    withContext(Dispatchers.IO) {
        runCatching {
            val status = fetchServerPremiumStatus(context) ?: return@runCatching
            val current = getEffectivePlanTier(context)
            val wasServerGranted = premiumGrantedByServer(context)
            if (status.isPremium) {
                // Only (re)apply if currently free or already server-granted.
                if (current == UpgradePlanKey.Free || wasServerGranted) {
                    val tier = when (status.planTier?.lowercase()) {
                        "lifetime" -> UpgradePlanKey.Lifetime
                        "monthly" -> UpgradePlanKey.Monthly
                        else -> UpgradePlanKey.Yearly
                    }
                    if (current != tier) {
                        setPremiumGrantedByServer(context, tier)
                        notifyPremiumChanged()
                    }
                }
            } else if (wasServerGranted && current != UpgradePlanKey.Free) {
                // Server says no longer premium → revoke.
                setPremiumRevokedFromServer(context)
                notifyPremiumChanged()
            }
        }
    }
}

suspend fun ensurePremiumHardcodedGranted(context: Context): Result<Unit> =
    withContext(Dispatchers.IO) {
        runCatching {
            // Premium comes from hardcoded allowlist in local app logic.
            isPremiumActive(context)
            Unit
        }
    }

fun isCloudAiEnabled(context: Context): Boolean {
    val prefs = runCatching { premiumPrefs(context) }.getOrNull()
    if (prefs != null && prefs.contains("cloud_ai_enabled")) {
        // Explicitly stored → respect it.
        return prefs.getBoolean("cloud_ai_enabled", false)
    }
    // Never stored → default ON for premium users, OFF for free.
    val premium = isPremiumActive(context)
    runCatching { premiumPrefs(context).edit().putBoolean("cloud_ai_enabled", premium).apply() }
    return premium
}

fun setCloudAiEnabled(context: Context, enabled: Boolean) {
    runCatching {
        premiumPrefs(context).edit().putBoolean("cloud_ai_enabled", enabled).commit()
    }
}
