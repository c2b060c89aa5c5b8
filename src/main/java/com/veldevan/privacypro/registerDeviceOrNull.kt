/*
 * Registers the device with the server using its identity and the build's version name, turning
 * any thrown failure into null.
 */
package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.device.DeviceIdentity
import com.veldevan.privacypro.data.supabase.DeviceRegistration
import com.veldevan.privacypro.data.supabase.registerDeviceOnServer

/** Registers this device with the backend; returns null on failure. */
suspend fun registerDeviceOrNull(context: Context): DeviceRegistration? = runCatching {
    // All fields except the version come from DeviceIdentity.
    registerDeviceOnServer(
        context = context,
        deviceId = DeviceIdentity.deviceId(context),
        platform = DeviceIdentity.platform(),
        deviceName = DeviceIdentity.deviceName(),
        osVersion = DeviceIdentity.osVersion(),
        appVersion = BuildConfig.VERSION_NAME,
    )
}.getOrNull()
