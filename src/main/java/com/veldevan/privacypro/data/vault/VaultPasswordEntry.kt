/*
 * Data record for one saved login, with an optional folder and an update time that defaults to
 * zero.
 */
package com.veldevan.privacypro.data.vault

data class VaultPasswordEntry(
    val id: String,
    val title: String,
    val username: String,
    val password: String,
    val website: String,
    val folderId: String? = null,
    val updatedAtMs: Long = 0L
)
