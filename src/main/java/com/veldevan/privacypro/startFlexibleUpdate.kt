/*
 * Tries the Play flexible update, clears the caller's busy and pending-update state either way,
 * and falls back to the update's store link.
 */
package com.veldevan.privacypro

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.data.update.openAppStore
import com.veldevan.privacypro.data.update.startPlayFlexibleUpdate

/** Start the Play flexible update; only open the store if it can't start. */
suspend fun startFlexibleUpdate(
    context: Context,
    update: PendingAppUpdate,
    activity: Activity,
    updateFlowBusy: MutableState<Boolean>,
    pendingUpdate: MutableState<PendingAppUpdate?>,
) {
    // Any exception is treated as not started.
    val started = runCatching { startPlayFlexibleUpdate(activity) }.getOrDefault(false)
    updateFlowBusy.value = false
    pendingUpdate.value = null
    // The store opens only when the Play flow did not start.
    if (!started) openAppStore(context, update.storeUrl)
}
