package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.veldevan.privacypro.R

/** Saves the toggle state, then shows the autofill settings pointer. */
internal suspend fun setToggleAndShowAutofillSnack(
    context: Context,
    toggle: FeatureToggle,
    next: Boolean,
    snackbarHostState: SnackbarHostState,
) {
    // Saved before the snack because showSnackbar suspends until dismissed, which would delay the
    // save.
    setFeatureEnabled(context, toggle.id, next)
    snackbarHostState.showSnackbar(context.getString(R.string.vault_autofill_settings_snack))
}
