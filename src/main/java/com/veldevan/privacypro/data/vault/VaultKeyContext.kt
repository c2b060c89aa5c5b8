package com.veldevan.privacypro.data.vault

import com.veldevan.privacypro.data.supabase.VaultKdf

/** Vault key derivation settings paired with a push-only flag. */
data class VaultKeyContext(
    val kdf: VaultKdf,
    val pushOnly: Boolean,
)
