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
