/*
 * Shows a reminder dialog for the release held in pendingUpdate, which both the dialog and the
 * update flow read and write. Update sets updateFlowBusy and starts startFlexibleUpdate in a
 * coroutine, only when the composition's context is an Activity. Skip records the version through
 * skipAppUpdate and clears pendingUpdate. While updateFlowBusy is true, both buttons are disabled
 * and outside dismissal does nothing.
 */
package com.veldevan.privacypro

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.data.update.skipAppUpdate
import kotlinx.coroutines.launch

/**
 * The update reminder: shown while [pendingUpdate] holds a newer release. Update starts Play's
 * flexible update (or opens the store listing); Skip hides this version for good; dismissing
 * leaves it for the next start.
 */
@Composable
internal fun UpdateReminderDialog(
    pendingUpdate: MutableState<PendingAppUpdate?>,
    updateFlowBusy: MutableState<Boolean>,
) {
    // A null value composes nothing, so setting pendingUpdate back to null is what hides the
    // dialog.
    val update = pendingUpdate.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tapping outside or pressing Back only clears the reminder for this start, unlike Skip. It is
    // ignored while the update flow is starting.
    AlertDialog(
        onDismissRequest = { if (!updateFlowBusy.value) pendingUpdate.value = null },
        title = { Text(stringResource(R.string.update_reminder_title)) },
        text = {
            Column {
                Text(stringResource(R.string.update_reminder_body))
                // Falls back to the numeric versionCode when versionName is null, so a release
                // with code 42 and no name shows "42".
                Text(stringResource(R.string.update_reminder_version, update.versionName ?: update.versionCode.toString()))
                update.changelog?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !updateFlowBusy.value,
                onClick = {
                    val activity = context as? Activity ?: return@TextButton
                    updateFlowBusy.value = true
                    scope.launch { startFlexibleUpdate(context, update, activity, updateFlowBusy, pendingUpdate) }
                },
            ) {
                // The label switches to the starting text while busy, so the disabled button still
                // shows progress.
                Text(stringResource(if (updateFlowBusy.value) R.string.update_reminder_starting else R.string.update_reminder_update))
            }
        },
        dismissButton = {
            TextButton(
                enabled = !updateFlowBusy.value,
                onClick = {
                    skipAppUpdate(context, update.versionCode)
                    pendingUpdate.value = null
                },
            ) { Text(stringResource(R.string.update_reminder_skip)) }
        },
    )
}
