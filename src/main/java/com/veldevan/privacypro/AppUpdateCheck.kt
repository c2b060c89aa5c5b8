/*
 * Fetches any available app update and publishes it to shared Compose state.
 */
package com.veldevan.privacypro

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.data.update.checkForAppUpdate

private class AppUpdateCheck(
    private val context: Context,
    private val pendingUpdate: MutableState<PendingAppUpdate?>,
) {
    suspend operator fun invoke() {
        val result = runCatching { checkForAppUpdate(context) }.getOrNull()
        // A null result or a thrown error leaves any earlier pending update in place rather than
        // clearing it.
        if (result != null) pendingUpdate.value = result
    }
}
