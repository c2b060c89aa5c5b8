package com.veldevan.privacypro.data.supabase

/**
 * A vault item to write for a user; version is 1 unless given.
 */
data class OtpVaultItemUpsert(
    val userId: String,
    val localId: String,
    val ciphertext: String,
    val iv: String,
    val version: Int = 1,
)
