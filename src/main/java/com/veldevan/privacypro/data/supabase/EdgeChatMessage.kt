/*
 * One chat message, made of a role string and its text content.
 */
package com.veldevan.privacypro.data.supabase

data class EdgeChatMessage(
    val role: String,
    val content: String,
)
