package com.veldevan.privacypro.data.supabase

/**
 * One vault item as ciphertext and iv strings, with its localId and version.
 */
data class OtpVaultItemRemote(
    val localId: String,
    val ciphertext: String,
    val iv: String,
    val version: Int,
)
