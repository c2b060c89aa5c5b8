package com.veldevan.privacypro.data.supabase

/** Base64 ciphertext together with its Base64 IV. */
data class VaultCiphertext(
    val ciphertextB64: String,
    val ivB64: String,
)
