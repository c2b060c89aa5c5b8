/*
 * Copies the notification-enabled flag into the checked state so that both hold the same value.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

private suspend fun applyNotifChecked(
    notifEnabledState: MutableState<Boolean>,
    checkedState: MutableState<Boolean>,
) {
    checkedState.value = notifEnabledState.value
}
