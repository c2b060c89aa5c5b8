/*
 * Tries the Play flexible in-app update, then clears the busy flag and pending update whatever
 * happened, and opens the store page only when the in-app flow did not start.
 */
package com.veldevan.privacypro

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.data.update.openAppStore
import com.veldevan.privacypro.data.update.startPlayFlexibleUpdate

/** In-app Play update with store fallback. */
private suspend fun startAppUpdate(
    context: Context,
    update: PendingAppUpdate,
    activity: Activity,
    updateFlowBusy: MutableState<Boolean>,
    pendingUpdate: MutableState<PendingAppUpdate?>,
) {
    // A thrown exception counts as not started, same as a false result.
    val startedInApp = runCatching { startPlayFlexibleUpdate(activity) }.getOrDefault(false)
    updateFlowBusy.value = false
    pendingUpdate.value = null
    if (!startedInApp) openAppStore(context, update.storeUrl)
}
