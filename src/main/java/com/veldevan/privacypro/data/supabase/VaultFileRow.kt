package com.veldevan.privacypro.data.supabase

/** One stored file; the *Enc fields hold ciphertext. */
data class VaultFileRow(
    val userId: String,
    val localId: String,
    val folderId: String?,
    val labelEnc: String?,
    val filenameEnc: String?,
    val contentUriEnc: String?,
    val mimeType: String,
    val sizeBytes: Long,
    val encrypted: Boolean,
    val noteEnc: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
