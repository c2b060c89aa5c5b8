/*
 * Builds a callback that, when invoked, opens the paywall through MainActivity.showPaywall.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun openPaywall(navController: NavHostController, isPremium: State<Boolean>): () -> Unit =
    { MainActivity.showPaywall(navController, isPremium) }
