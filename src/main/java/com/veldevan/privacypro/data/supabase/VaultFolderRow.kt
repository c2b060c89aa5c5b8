package com.veldevan.privacypro.data.supabase

/** One vault folder; items refer to it through their folderId. */
data class VaultFolderRow(
    val userId: String,
    val localId: String,
    val nameEnc: String?,
    val color: Int,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
