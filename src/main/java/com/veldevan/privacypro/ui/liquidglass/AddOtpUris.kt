/*
 * Passes the given OTP URI strings to addOtpUriList and returns its Int result unchanged.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.otp.addOtpUriList

internal suspend fun addOtpUris(
    context: Context,
    uris: List<String>,
): Int {
    return addOtpUriList(context, uris)
}
