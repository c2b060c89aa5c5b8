package com.veldevan.privacypro.data.vault

/**
 * An AI chat message kept in the vault.
 *
 * - May be soft-deleted (`deleted = true`).
 */
data class PrivacyAiChatMessage(
    val id: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val model: String,
    val createdAtMs: Long,
    val deleted: Boolean = false,
    val version: Int = 1,
)
