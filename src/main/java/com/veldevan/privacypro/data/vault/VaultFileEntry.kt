/*
 * One vault file, found by content URI, with its MIME type, byte size, encrypted flag and optional
 * folder.
 */
package com.veldevan.privacypro.data.vault

data class VaultFileEntry(
    val id: String,
    val label: String,
    val filename: String,
    val contentUri: String,
    val mimeType: String,
    val sizeBytes: Long,
    val encrypted: Boolean,
    val note: String,
    val folderId: String? = null,
    val updatedAtMs: Long = 0L,
)
