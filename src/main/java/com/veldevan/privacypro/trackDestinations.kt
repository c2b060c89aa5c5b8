package com.veldevan.privacypro

import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/**
 * Bumps the premium tick on every navigation change and sets [WindowManager.LayoutParams.FLAG_SECURE]
 * only while the vault screen is shown.
 */
fun trackDestinations(
    navController: NavHostController,
    activity: MainActivity,
    premiumTick: MutableState<Long>,
) {
    navController.addOnDestinationChangedListener { _, destination, _ ->
        premiumTick.value = System.currentTimeMillis()
        val route = destination.route
        activity.currentRoute = route
        // FLAG_SECURE blocks screenshots/recording on the vault screen.
        if (route == "vault") {
            runCatching { activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE) }
        } else {
            runCatching { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
    }
}
