/*
 * Copies the notification-enabled flag into the checked state, overwriting it.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

internal suspend fun syncCheckedFromNotif(checked: MutableState<Boolean>, notifEnabled: MutableState<Boolean>) {
    checked.value = notifEnabled.value
}
