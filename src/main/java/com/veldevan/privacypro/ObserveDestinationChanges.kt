/*
 * Registers a navigation listener that, on every destination change, bumps a premium tick, records
 * the current route and toggles FLAG_SECURE so only the vault screen blocks screenshots and
 * recording.
 */
package com.veldevan.privacypro

import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun MainActivity.observeDestinationChanges(
    navController: NavHostController, premiumTick: MutableState<Long>
) {
    navController.addOnDestinationChangedListener { _, dest, _ ->
        // Force premium re-check on *any* navigation.
        premiumTick.value = System.currentTimeMillis()
        currentRoute = dest.route

        // Screenshot/recording protection: ONLY for the vault route
        if (dest.route == "vault") {
            // Window-flag failures are swallowed, so they cannot throw out of the listener.
            runCatching {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE
                )
            }
        } else {
            runCatching { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
    }
}
