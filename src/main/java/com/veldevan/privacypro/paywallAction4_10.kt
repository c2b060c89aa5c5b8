package com.veldevan.privacypro

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Callback that opens the paywall. */
fun paywallAction4_10(navController: NavHostController, isPremium: State<Boolean>) =
    { MainActivity.showPaywall(navController, isPremium) }
