package com.veldevan.privacypro.data.credits

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.premium.getEffectivePlanTier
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
