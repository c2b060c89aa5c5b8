/*
 * Returns a lambda that delegates to MainActivity.showPaywall, with the same body as openPaywall.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun openPaywallB(navController: NavHostController, isPremium: State<Boolean>): () -> Unit =
    { MainActivity.showPaywall(navController, isPremium) }
