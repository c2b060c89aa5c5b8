/*
 * Unregisters a preference change listener when a Compose disposable effect ends; if the
 * preferences are null, nothing happens.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class PrivacyAiPrefsDisposable(
    private val premiumPrefs: SharedPreferences?,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        premiumPrefs?.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
