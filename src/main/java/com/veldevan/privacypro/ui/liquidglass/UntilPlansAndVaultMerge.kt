package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

// TEMPORARY, branch `account` only: two stand-ins for parts that other branches finish, so the
// account screens build before those branches merge. Delete this whole file when `plans`
// (UpgradeScreen.kt) and `vault` (vaultSyncFull, hence syncVaultAfterSignIn.kt) are merged, and
// take UpgradeScreen.kt and syncVaultAfterSignIn.kt out of build-excludes.txt.

/** Stand-in for the plans branch's UpgradeScreen: returns at once, so "Add a device" does nothing yet. */
@Composable
fun UpgradeScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    LaunchedEffect(Unit) { onBack() }
}

/** Stand-in for syncVaultAfterSignIn.kt until the vault sync engine builds: no sync yet. */
internal suspend fun syncVaultAfterSignIn(context: Context) = Unit
