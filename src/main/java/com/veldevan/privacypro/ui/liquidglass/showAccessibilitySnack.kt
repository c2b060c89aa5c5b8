package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.service.VaultAccessibilityService

/** Shows different accessibility snack copy depending on whether the service is already enabled. */
internal suspend fun showAccessibilitySnack(snackbarHostState: SnackbarHostState, context: Context) {
    // Checked once at call time, so the message doesn't follow a service change made while it
    // shows.
    val msgId = if (VaultAccessibilityService.isEnabled(context)) {
        R.string.vault_a11y_chrome_snack
    } else {
        R.string.vault_a11y_settings_snack
    }
    snackbarHostState.showSnackbar(context.getString(msgId))
}
