package com.veldevan.privacypro.data.supabase

/** One cloud row of a stored passkey; the `...Enc` fields hold encrypted values. */
data class VaultPasskeyRow(
    val userId: String,
    val localId: String,
    val folderId: String?,
    val rpIdEnc: String?, val rpNameEnc: String?, val userNameEnc: String?,
    val userDisplayNameEnc: String?, val userHandleEnc: String?,
    val credentialIdEnc: String?, val publicKeyEnc: String?,
    val coseAlgo: Int, val aaguidEnc: String?, val discoverable: Boolean,
    val noteEnc: String?, val createdAtMs: Long, val updatedAtMs: Long,
    val version: Int, val deleted: Boolean,
)
