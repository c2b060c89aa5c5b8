package com.veldevan.privacypro.data.supabase

/** One stored card; the *Enc fields hold ciphertext. */
data class VaultCardRow(
    val userId: String,
    val localId: String,
    val folderId: String?,
    val labelEnc: String?,
    val holderNameEnc: String?,
    val last4: String?,
    val expiryEnc: String?,
    val brand: String,
    val binPrefix: String,
    val numberEnc: String?,
    val cvvEnc: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
