package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

// TEMPORARY until branch `plans` (UpgradeScreen.kt) is merged: delete this file then.

/** Stand-in for the plans branch's UpgradeScreen: returns at once, so "Add a device" does nothing yet. */
@Composable
fun UpgradeScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    LaunchedEffect(Unit) { onBack() }
}
