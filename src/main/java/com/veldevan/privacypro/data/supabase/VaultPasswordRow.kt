package com.veldevan.privacypro.data.supabase

/** One cloud row of a stored password; the `...Enc` fields hold encrypted values. */
data class VaultPasswordRow(
    val userId: String,
    val localId: String,
    val folderId: String?,
    val titleEnc: String?,
    val usernameEnc: String?,
    val passwordEnc: String?,
    val websiteEnc: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
