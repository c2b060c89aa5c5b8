/*
 * Sends one user chat turn and saves the assistant's answer. When the mode is ChatGpt and cloud AI
 * is enabled, it needs a valid session and a spent credit before sending redacted text, redacted
 * history and an optional context summary to the cloud chat. If there is no session or the call
 * fails, a local reply is used instead. The answer is saved, added to the shared chat history, and
 * the thinking flag is cleared.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.credits.CreditsRepository
import com.veldevan.privacypro.data.supabase.EdgeChatMessage
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabasePrivacyAiChat
import com.veldevan.privacypro.data.vault.PrivacyAiChatMessage
import com.veldevan.privacypro.data.vault.PrivacyAiConversation
import com.veldevan.privacypro.data.vault.savePrivacyAiMessage

internal suspend fun sendPrivacyAiMessage(
    errSignIn: String,
    context: Context,
    userRaw: String,
    nextHistory: List<PrivacyAiChatMessage>,
    conversation: PrivacyAiConversation,
    mode: MutableState<PrivacyAiMode>,
    cloudAiEnabled: MutableState<Boolean>,
    lastError: MutableState<String>,
    creditsBalance: MutableState<Int>,
    isThinking: MutableState<Boolean>,
    includeContextSummary: MutableState<Boolean>,
    report: MutableState<PrivacyAiReport>,
    model: MutableState<String>,
    errCloudFailed: String,
    userId: MutableState<String>,
    chatHistory: MutableState<List<PrivacyAiChatMessage>>,
) {
    // Set once a cloud chat credit has been spent, so the balance is refreshed afterwards
    var creditsConsumed = false
    val cloudReply = if (mode.value == PrivacyAiMode.ChatGpt && cloudAiEnabled.value) {
        // An exception while getting a session counts as no session, which sets the sign-in error
        // and uses the local reply.
        val session = runCatching { supabaseGetValidSession(context) }.getOrNull()
        if (session == null) {
            lastError.value = errSignIn
            null
        } else {
            val consumed = CreditsRepository.consumeCloudChat(context)
            if (!consumed) {
                lastError.value = context.getString(R.string.credits_insufficient)
                creditsBalance.value = CreditsRepository.getCreditBalance(context)
                isThinking.value = false
                // With no credit left, the turn ends without saving a reply, and the balance is
                // reloaded.
                return
            }
            creditsConsumed = true
            // Only redacted text leaves the device, and the summary stays empty unless it was
            // requested.
            val redactedUser = redactForNetwork(userRaw)
            val summary = if (includeContextSummary.value) buildMinimizedContextSummary(context, report.value) else ""
            val edgeHistory = nextHistory.map { EdgeChatMessage(it.role, redactForNetwork(it.content)) }
            runCatching {
                supabasePrivacyAiChat(session.accessToken, model.value, redactedUser, summary, edgeHistory)
            }.getOrElse { e ->
                lastError.value = e.message ?: errCloudFailed
                // A failed call keeps its error message and falls back to the local reply, but the
                // credit stays spent.
                null
            }
        }
    } else {
        null
    }

    val reply = cloudReply ?: replyForPrompt(context, userRaw)
    val assistantMsg = savePrivacyAiMessage(
        context,
        userId.value,
        conversation.id,
        "assistant",
        reply,
        model.value,
    )
    // Keeps the newest 30 messages, so 30 old messages plus this reply drops the oldest.
    chatHistory.value = (chatHistory.value + assistantMsg).takeLast(30)
    if (creditsConsumed) {
        creditsBalance.value = CreditsRepository.getCreditBalance(context)
    }
    isThinking.value = false
}
