package com.veldevan.privacypro

import androidx.navigation.NavHostController
import java.lang.ref.WeakReference

/** Keeps a weak reference to the nav controller and handles the launch intent's deep link. */
internal suspend fun MainActivity.attachNavController(navController: NavHostController) {
    // Held weakly so the controller can still be collected. Readers must handle a cleared
    // reference.
    navControllerRef = WeakReference(navController)
    handleIntentDeepLink(intent, navController)
}
