/*
 * Sends one user prompt to the cloud chat function and adds the assistant reply to the shown
 * history, updating the caller's Compose state as it goes. With no session it saves a local
 * fallback reply instead. If consumeCloudChat returns false, it only sets an error and refreshes
 * the balance. Otherwise the prompt and prior history pass through redactForNetwork, and a context
 * string is built before the call; a failed call falls back to the same local reply. Each return
 * path sets isThinking to false.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.credits.CreditsRepository
import com.veldevan.privacypro.data.supabase.EdgeChatMessage
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabasePrivacyAiChat
import com.veldevan.privacypro.data.vault.PrivacyAiChatMessage
import com.veldevan.privacypro.data.vault.PrivacyAiConversation
import com.veldevan.privacypro.data.vault.savePrivacyAiMessage

/** Cloud chat send: requires a Supabase session and credits; falls back to a local reply otherwise. */
internal suspend fun sendPrivacyAiChat(
    context: Context,
    userRaw: String,
    errSignInRequired: String,
    conversation: PrivacyAiConversation,
    modelNameLocal: String,
    prefs: SharedPreferences,
    lastError: MutableState<String?>,
    userId: MutableState<String>,
    chatHistory: MutableState<List<PrivacyAiChatMessage>>,
    isThinking: MutableState<Boolean>,
    creditsBalance: MutableState<Int>,
    includeContextSummary: MutableState<Boolean>,
    report: MutableState<PrivacyAiReport?>,
    nextHistory: List<PrivacyAiChatMessage>,
    errAiFailed: String,
) {
    // A session lookup that throws is treated the same as having no session, so its exception does
    // not reach the caller.
    val session = runCatching { supabaseGetValidSession(context) }.getOrNull()
    if (session == null) {
        lastError.value = errSignInRequired
        val assistant = savePrivacyAiMessage(
            context,
            userId.value,
            conversation.id,
            "assistant",
            context.getString(R.string.privacy_ai_fallback_local, replyForPrompt(context, userRaw)),
            modelNameLocal,
        )
        // The shown history keeps only the 30 newest messages; 30 existing messages plus this
        // reply drops the oldest one.
        chatHistory.value = (chatHistory.value + assistant).takeLast(30)
        isThinking.value = false
        return
    }
    // Runs before any network request. When it returns false, the function exits without saving an
    // assistant message.
    if (!CreditsRepository.consumeCloudChat(context)) {
        lastError.value = context.getString(R.string.credits_insufficient)
        creditsBalance.value = CreditsRepository.getCreditBalance(context)
        isThinking.value = false
        return
    }
    // The same default model name is used when the key is missing or stored as null.
    val model = prefs.getString("model", "gpt-4o-mini") ?: "gpt-4o-mini"
    val safeUser = redactForNetwork(userRaw)
    // With the summary off, only a score bucket is sent; a missing report counts as score 0.
    val safeCtx = if (includeContextSummary.value) {
        buildMinimizedContextSummary(context, report.value)
    } else {
        "privacy_status_bucket=${scoreBucket(context, report.value?.score ?: 0)}"
    }
    val result = runCatching {
        supabasePrivacyAiChat(
            session.accessToken,
            model,
            safeUser,
            safeCtx,
            nextHistory.map { EdgeChatMessage(it.role, redactForNetwork(it.content)) },
        )
    }
    // On failure, lastError takes the thrown message, or errAiFailed when that message is null,
    // and the reply becomes the local fallback text.
    val reply = result.getOrElse { err ->
        lastError.value = err.message ?: errAiFailed
        context.getString(R.string.privacy_ai_fallback_local, replyForPrompt(context, userRaw))
    }
    // The message records the cloud model name even when the reply came from the local fallback.
    val assistant = savePrivacyAiMessage(context, userId.value, conversation.id, "assistant", reply, model)
    chatHistory.value = (chatHistory.value + assistant).takeLast(30)
    // The balance is read again after the send so the shown balance matches the repository.
    creditsBalance.value = CreditsRepository.getCreditBalance(context)
    isThinking.value = false
}
