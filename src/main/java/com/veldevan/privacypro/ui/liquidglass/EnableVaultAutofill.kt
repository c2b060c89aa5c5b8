package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

/** Turns on the vault autofill feature flag. */
suspend fun enableVaultAutofill(context: Context) {
    // Only the flag is written; nothing else is enabled or checked here.
    setFeatureEnabled(context, "feature_vault_autofill", true)
}
