/*
 * Applies the toggle's new enabled value and then shows a snackbar that confirms the change.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.veldevan.privacypro.R

private suspend fun enableFeatureAndNotify(
    context: Context,
    toggle: FeatureToggle,
    next: Boolean,
    snackbarHostState: SnackbarHostState,
) {
    // The setting is applied first because showSnackbar suspends until the message is dismissed or
    // times out.
    setFeatureEnabled(context, toggle.id, next)
    snackbarHostState.showSnackbar(context.getString(R.string.vault_autofill_settings_snack))
}
