/*
 * Reports whether the vault backup is marked pattern protected. A null result, a false flag and
 * any thrown error all give false.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.vaultSyncCloudBackup

private suspend fun fetchPatternProtected(context: Context): Boolean =
    try {
        vaultSyncCloudBackup(context)?.patternProtected == true
    } catch (_: Throwable) {
        false
    }
