package com.veldevan.privacypro.data.vault

/**
 * Một hội thoại AI chat lưu trong vault.
 *
 * - `title`: tiêu đề hiển thị.
 * - Có thể bị soft-delete (`deleted = true`).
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
