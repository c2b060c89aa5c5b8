package com.veldevan.privacypro.data.vault

import com.veldevan.privacypro.data.supabase.VaultKdf

/**
 * Vault key derivation settings paired with a push-only flag. needsKeyCheckWrite records that the
 * server had no key check for this KDF when it was resolved.
 */
data class VaultKeyContext(
    val kdf: VaultKdf,
    val pushOnly: Boolean = false,
    val needsKeyCheckWrite: Boolean = false,
)
