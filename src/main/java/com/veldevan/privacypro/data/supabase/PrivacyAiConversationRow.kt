package com.veldevan.privacypro.data.supabase

/**
 * One AI conversation row per userId and localId, with title, model, creation and update times,
 * version and deleted flag.
 */
data class PrivacyAiConversationRow(
    val userId: String,
    val localId: String,
    val title: String,
    val model: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
