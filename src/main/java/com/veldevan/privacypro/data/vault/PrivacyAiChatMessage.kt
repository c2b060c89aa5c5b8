package com.veldevan.privacypro.data.vault

/**
 * Một message AI chat lưu trong vault.
 *
 * - Có thể bị soft-delete (`deleted = true`).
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
