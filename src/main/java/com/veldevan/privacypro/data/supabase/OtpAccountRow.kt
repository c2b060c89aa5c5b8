package com.veldevan.privacypro.data.supabase

/**
 * One OTP account row per userId and localId, with version and deleted flag; issuerEnc, labelEnc
 * and secretEnc may be null.
 */
data class OtpAccountRow(
    val userId: String,
    val localId: String,
    val issuerEnc: String?,
    val labelEnc: String?,
    val secretEnc: String?,
    val digits: Int,
    val periodSeconds: Int,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
