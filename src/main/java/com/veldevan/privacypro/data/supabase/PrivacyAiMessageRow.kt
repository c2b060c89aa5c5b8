package com.veldevan.privacypro.data.supabase

/**
 * One AI message row, linked to its conversation by conversationId, with role, content, model,
 * creation time, version and deleted flag.
 */
data class PrivacyAiMessageRow(
    val userId: String,
    val localId: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val model: String,
    val createdAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
