/*
 * Gives the activity a weak reference to the nav controller, then routes the activity's current
 * intent through it as a deep link.
 */
package com.veldevan.privacypro

import androidx.navigation.NavHostController
import java.lang.ref.WeakReference

private class DeepLinkNavigation(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    operator fun invoke() {
        activity.navControllerRef = WeakReference(navController)
        activity.handleIntentDeepLink(activity.intent, navController)
    }
}
