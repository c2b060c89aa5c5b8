/*
 * Carries a device registration result: its status, an optional slot, counts and limits.
 */
package com.veldevan.privacypro.data.supabase

data class DeviceRegistration(
    val status: String,
    val slot: String?,
    val deviceCount: Int,
    val extraDevices: Int,
    val discountPercent: Int,
    val maxDevices: Int,
    val message: String? = null,
) {
    /**
     * Any status other than these two strings leaves both flags false.
     */
    val isAllowed: Boolean get() = status == "allowed"
    val isLimitReached: Boolean get() = status == "limit_reached"
}
