package com.veldevan.privacypro.data.credits

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.premium.getEffectivePlanTier
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.GeneralSecurityException
import java.time.YearMonth

/**
 * Changing this file name would start from an empty file and lose the stored balance and grant
 * flags.
 */
private const val PREFS_FILE = "privacy_ai_credits"

private const val KEY_BALANCE = "balance"

private const val KEY_GRANTED_MONTH_KEY = "granted_month_key"

private const val KEY_GRANTED_LIFETIME_ONCE = "granted_lifetime_once"

private const val KEY_GRANT_LOG_JSON = "grant_log_json"

private const val BASE_LIFETIME_CREDITS = 5

private const val BASE_MONTHLY_CREDITS = 5

@Throws(IOException::class, GeneralSecurityException::class)
private fun creditsPrefs(context: Context): SharedPreferences =
    EncryptedSharedPreferences.create(
        PREFS_FILE,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context.applicationContext,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

/**
 * ISO "yyyy-MM" in the device time zone, so the key changes at the local month boundary.
 */
private fun currentMonthKey(): String = YearMonth.now().toString()

private fun resolveTier(context: Context): UpgradePlanKey = getEffectivePlanTier(context)

/**
 * One line of the grant log: [amount] credits added at [atMs] by [source], which is a plan tier
 * name (a plan's included credits) or a [com.veldevan.privacypro.data.billing.CreditPackKey] name.
 */
data class CreditGrant(val amount: Int, val source: String, val atMs: Long)

/**
 * Privacy AI cloud chat credits. Monthly and yearly plans include [BASE_MONTHLY_CREDITS] each
 * calendar month, Lifetime [BASE_LIFETIME_CREDITS] once, Free none; packs add more. One cloud chat
 * message spends one credit. Unused credits carry over.
 */
object CreditsRepository {

    /** The balance, after any included credits that have come due. */
    fun getCreditBalance(context: Context): Int = synchronized(this) {
        runCatching {
            val prefs = creditsPrefs(context)
            applyPlanGrants(context, prefs)
            prefs.getInt(KEY_BALANCE, 0)
        }.getOrDefault(0)
    }

    /** Spends one credit for a cloud chat message; false when the balance cannot pay for it. */
    fun consumeCloudChat(context: Context): Boolean = synchronized(this) {
        runCatching {
            val prefs = creditsPrefs(context)
            applyPlanGrants(context, prefs)
            val balance = prefs.getInt(KEY_BALANCE, 0)
            if (balance < 1) return@runCatching false
            prefs.edit().putInt(KEY_BALANCE, balance - 1).commit()
        }.getOrDefault(false)
    }

    /** Adds [amount] credits from [source] to the balance and the log; returns the new balance. */
    fun grantCredits(context: Context, amount: Int, source: String): Int = synchronized(this) {
        val prefs = creditsPrefs(context)
        applyPlanGrants(context, prefs)
        addGrant(prefs, amount, source)
    }

    /** Every grant so far, newest first. */
    fun grantLog(context: Context): List<CreditGrant> = synchronized(this) {
        runCatching {
            val prefs = creditsPrefs(context)
            applyPlanGrants(context, prefs)
            readLog(prefs).reversed()
        }.getOrDefault(emptyList())
    }

    // The due grant is written together with its month key or once-flag, so it is never paid twice.
    private fun applyPlanGrants(context: Context, prefs: SharedPreferences) {
        when (val tier = resolveTier(context)) {
            UpgradePlanKey.Free -> Unit
            UpgradePlanKey.Monthly, UpgradePlanKey.Yearly -> {
                val month = currentMonthKey()
                if (prefs.getString(KEY_GRANTED_MONTH_KEY, null) != month) {
                    addGrant(prefs, BASE_MONTHLY_CREDITS, tier.name) { putString(KEY_GRANTED_MONTH_KEY, month) }
                }
            }
            UpgradePlanKey.Lifetime -> {
                if (!prefs.getBoolean(KEY_GRANTED_LIFETIME_ONCE, false)) {
                    addGrant(prefs, BASE_LIFETIME_CREDITS, tier.name) { putBoolean(KEY_GRANTED_LIFETIME_ONCE, true) }
                }
            }
        }
    }

    private fun addGrant(
        prefs: SharedPreferences,
        amount: Int,
        source: String,
        mark: SharedPreferences.Editor.() -> Unit = {},
    ): Int {
        val balance = prefs.getInt(KEY_BALANCE, 0) + amount
        val log = JSONArray(prefs.getString(KEY_GRANT_LOG_JSON, null) ?: "[]")
        log.put(JSONObject().put("amount", amount).put("source", source).put("at", System.currentTimeMillis()))
        prefs.edit()
            .putInt(KEY_BALANCE, balance)
            .putString(KEY_GRANT_LOG_JSON, log.toString())
            .apply(mark)
            .commit()
        return balance
    }

    private fun readLog(prefs: SharedPreferences): List<CreditGrant> {
        val log = runCatching { JSONArray(prefs.getString(KEY_GRANT_LOG_JSON, null) ?: "[]") }.getOrNull()
            ?: return emptyList()
        return (0 until log.length()).mapNotNull { i ->
            val o = log.optJSONObject(i) ?: return@mapNotNull null
            CreditGrant(o.optInt("amount"), o.optString("source"), o.optLong("at"))
        }
    }
}
