/*
 * Removes one account device off the main thread, then updates the screen's Compose state by
 * clearing the busy marker, setting a result message and reloading on success.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.supabase.AccountDevice
import com.veldevan.privacypro.data.supabase.DeviceRegistration
import com.veldevan.privacypro.data.supabase.removeAccountDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDevice(
    context: Context,
    device: AccountDevice,
    busyDeviceId: MutableState<String?>,
    message: MutableState<String?>,
    thisDeviceId: String,
    registration: MutableState<DeviceRegistration?>,
    devices: MutableState<List<AccountDevice>>,
    loading: MutableState<Boolean>,
) {
    // The suspend call resumes only after the removal finishes, so every state write below
    // reflects its result.
    val ok = withContext(Dispatchers.IO) { removeAccountDevice(context, device.deviceId) }
    // Cleared on success and failure alike, so no row stays marked busy.
    busyDeviceId.value = null
    message.value =
        if (ok) context.getString(R.string.devices_removed_fmt) else context.getString(R.string.devices_remove_failed)
    // Refresh the device list only after a successful removal
    if (ok) {
        reload(context, thisDeviceId, registration, devices, loading)
    }
}
