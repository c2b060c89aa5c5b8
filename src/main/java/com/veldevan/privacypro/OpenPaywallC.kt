/*
 * Wraps MainActivity.showPaywall in a callback that captures the isPremium State itself rather
 * than its current value.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun openPaywallC(navController: NavHostController, isPremium: State<Boolean>): () -> Unit =
    { MainActivity.showPaywall(navController, isPremium) }
