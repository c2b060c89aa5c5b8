/*
 * Produces a paywall-opening callback with the same body as openPaywall, openPaywallB and
 * openPaywallC.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun openPaywallD(navController: NavHostController, isPremium: State<Boolean>): () -> Unit =
    { MainActivity.showPaywall(navController, isPremium) }
