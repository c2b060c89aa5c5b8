package com.veldevan.privacypro.data.otp

/**
 * One authenticator account as parseOtpAuthUri reads it from an otpauth URI; the id joins issuer,
 * account, secret, digits and period.
 */
data class OtpAccount(
    val id: String,
    val issuer: String,
    val label: String,
    val secretBase32: String,
    val digits: Int,
    val periodSeconds: Int,
)
