package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.supabase.DeviceRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recompute the device-limit state on a background thread. A failed registration returns null,
 * which clears the gate.
 */
suspend fun checkDeviceGate(
    registered: MutableState<Boolean>,
    deviceGate: MutableState<DeviceRegistration?>,
    context: Context,
) {
    if (!registered.value) {
        deviceGate.value = null
        return
    }
    val result = withContext(Dispatchers.IO) {
        registerDeviceOrNull(context)
    }
    deviceGate.value = if (result?.isLimitReached == true) result else null
}
