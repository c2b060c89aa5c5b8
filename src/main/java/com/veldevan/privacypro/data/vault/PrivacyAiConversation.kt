package com.veldevan.privacypro.data.vault

/**
 * An AI chat conversation kept in the vault.
 *
 * - `title`: the title shown.
 * - May be soft-deleted (`deleted = true`).
 */
data class PrivacyAiConversation(
    val id: String,
    val title: String,
    val model: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val deleted: Boolean = false,
    val version: Int = 1,
)
