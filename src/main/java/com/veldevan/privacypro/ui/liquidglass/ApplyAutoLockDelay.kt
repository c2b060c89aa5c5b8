package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

/** Saves the chosen auto-lock delay, then closes the picker sheet. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun applyAutoLockDelay(
    context: Context,
    minutes: Int,
    autoLockSheetState: SheetState,
    autoLockPickerVisible: MutableState<Boolean>,
) {
    // The delay is saved before the sheet hides, so a failed or cancelled hide never loses it.
    setVaultAutoLockDelayMinutes(context, minutes)
    // A failed hide is ignored; the picker is closed either way.
    try {
        autoLockSheetState.hide()
    } catch (e: Throwable) {
    }
    autoLockPickerVisible.value = false
}
