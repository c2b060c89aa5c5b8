/*
 * Packages paywall navigation as a no-argument function object usable as a callback.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Opens the paywall. */
private class ShowPaywallAction(
    private val navController: NavHostController,
    private val isPremium: State<Boolean>,
) : () -> Unit {
    /**
     * Hands over the State holder itself rather than its current value.
     */
    override fun invoke() = navController.showPaywall(isPremium)
}
