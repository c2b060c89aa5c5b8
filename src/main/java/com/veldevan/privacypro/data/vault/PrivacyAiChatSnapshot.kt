package com.veldevan.privacypro.data.vault

/**
 * A snapshot of the AI chat data: the conversations and the messages.
 */
data class PrivacyAiChatSnapshot(
    val conversations: List<PrivacyAiConversation>,
    val messages: List<PrivacyAiChatMessage>,
)
