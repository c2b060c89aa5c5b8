package com.veldevan.privacypro.data.supabase

/**
 * Non-secret KDF metadata: only the salt (base64) and the iteration count.
 * Never any secret material.
 */
data class VaultKdf(val saltB64: String, val iter: Int)
