/*
 * Lists the three views the device gate screen can switch between.
 */
package com.veldevan.privacypro.ui.liquidglass

internal enum class DeviceGateView { Limit, Upgrade, Devices }
