/*
 * Runs one app-update check and publishes any update it finds into Compose state.
 */
package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.data.update.checkForAppUpdate

internal suspend fun checkAppUpdateAndStore(
    context: Context,
    pendingUpdate: MutableState<PendingAppUpdate?>,
) {
    // Exceptions become null, so a failed check keeps any earlier pending update.
    val update = runCatching { checkForAppUpdate(context) }.getOrNull()
    if (update != null) pendingUpdate.value = update
}
