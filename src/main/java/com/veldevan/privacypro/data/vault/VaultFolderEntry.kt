/*
 * A named, colored vault folder that entries reference through folderId.
 */
package com.veldevan.privacypro.data.vault

data class VaultFolderEntry(
    val id: String,
    val name: String,
    val color: Int,
    val updatedAtMs: Long = 0L,
)
