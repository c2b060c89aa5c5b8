/*
 * Data record for one stored passkey, with its relying party, user, credential ID, public key and
 * AAGUID kept as Base64 strings and timestamps in milliseconds.
 */
package com.veldevan.privacypro.data.vault

data class VaultPasskeyEntry(
    val id: String,
    val rpId: String,
    val rpName: String,
    val userName: String,
    val userDisplayName: String,
    val userHandleBase64: String,
    val credentialIdBase64: String,
    val publicKeyBase64: String,
    val coseAlgo: Int = -7,
    val aaguidBase64: String,
    val createdAtMs: Long,
    val synced: Boolean = false,
    val discoverable: Boolean = true,
    val note: String,
    val folderId: String? = null,
    val updatedAtMs: Long = 0L
)
