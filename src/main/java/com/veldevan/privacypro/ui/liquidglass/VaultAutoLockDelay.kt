package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

// The delay is a preference, not a secret, so it lives in plain prefs beside the encrypted
// vault_security file.
private const val AUTO_LOCK_PREFS = "privacypro_vault_lock"
private const val KEY_AUTO_LOCK_DELAY_MINUTES = "auto_lock_delay_minutes"

/** Stores how many minutes the unlocked vault may sit unused before it locks again. */
fun setVaultAutoLockDelayMinutes(context: Context, minutes: Int) {
    context.getSharedPreferences(AUTO_LOCK_PREFS, Context.MODE_PRIVATE).edit()
        .putInt(KEY_AUTO_LOCK_DELAY_MINUTES, minutes)
        .apply()
}

/** The chosen delay in minutes; 5 until one is chosen, -1 for never. */
fun getVaultAutoLockDelayMinutes(context: Context): Int =
    context.getSharedPreferences(AUTO_LOCK_PREFS, Context.MODE_PRIVATE).getInt(KEY_AUTO_LOCK_DELAY_MINUTES, 5)

/** When the unlocked vault was last left (screen closed or app sent away); 0 while it is in use. */
@Volatile private var vaultLeftAt = 0L

/** Starts the auto-lock delay. */
internal fun markVaultLeft() {
    vaultLeftAt = System.currentTimeMillis()
}

/** True when the auto-lock feature is on and the vault has been left for longer than the chosen delay. */
internal fun isVaultAutoLockDue(context: Context): Boolean {
    val minutes = getVaultAutoLockDelayMinutes(context)
    if (!isFeatureEnabled(context, "feature_vault_autolock", true) || minutes < 0 || vaultLeftAt == 0L) return false
    return System.currentTimeMillis() - vaultLeftAt >= minutes * 60_000L
}
