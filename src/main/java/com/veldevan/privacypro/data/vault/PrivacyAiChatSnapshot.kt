package com.veldevan.privacypro.data.vault

/**
 * Snapshot dữ liệu AI chat: các hội thoại và các message.
 */
data class PrivacyAiChatSnapshot(
    val conversations: List<PrivacyAiConversation>,
    val messages: List<PrivacyAiChatMessage>,
)
