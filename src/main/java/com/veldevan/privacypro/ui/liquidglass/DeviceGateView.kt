package com.veldevan.privacypro.ui.liquidglass

/**
 * The views the device gate can switch between.
 */
private enum class DeviceGateView { Limit, Upgrade, Devices }
