/*
 * Loads the privacy AI screen's state in one pass. It reads the report and preference settings
 * first, then resolves the user id. That id drives the one-time legacy chat import and the chat
 * history reload. Last, it refreshes the cloud AI toggle and the credit balance.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.PrivacyAiChatMessage
import com.veldevan.privacypro.data.vault.PrivacyAiConversation
import com.veldevan.privacypro.data.vault.resolvePrivacyAiUserId
import com.veldevan.privacypro.data.vault.runLegacyPrivacyAiChatHistoryImportOnce

internal fun loadPrivacyAiState(
    context: Context,
    prefs: SharedPreferences,
    reportState: MutableState<PrivacyAiReport?>,
    aiEnabledState: MutableState<Boolean>,
    modelState: MutableState<String>,
    hasApiKeyState: MutableState<Boolean>,
    userIdState: MutableState<String>,
    boxScope: BoxWithConstraintsScope,
    activeConversationState: MutableState<PrivacyAiConversation?>,
    chatHistoryState: MutableState<List<PrivacyAiChatMessage>>,
    cloudAiEnabledState: MutableState<Boolean>,
    modeState: MutableState<PrivacyAiMode>,
    showAiSetupState: MutableState<Boolean>,
    showPreviewState: MutableState<Boolean>,
    creditsBalanceState: MutableState<Int>
) {
    reportState.value = computePrivacyAiReport(context)
    aiEnabledState.value = prefs.getBoolean("ai_enabled", false)
    // The default covers two cases: a missing key and a stored null.
    modelState.value = prefs.getString("model", "gpt-4o-mini") ?: "gpt-4o-mini"
    // Only the key's presence reaches state. A missing, empty or whitespace-only key counts as no
    // key.
    hasApiKeyState.value = !prefs.getString("api_key", null).isNullOrBlank()
    val nextUserId = resolvePrivacyAiUserId(context)
    userIdState.value = nextUserId
    // A failed legacy import is ignored; loading continues.
    runCatching { runLegacyPrivacyAiChatHistoryImportOnce(context, nextUserId, modelState.value) }
    // Runs after the import attempt, so history written by that import can appear in the reload;
    // the model passed to the import was already set above.
    reloadChatHistory(
        boxScope,
        context,
        userIdState,
        activeConversationState,
        modelState,
        chatHistoryState,
        nextUserId
    )
    refreshCloudAiToggle(
        context,
        cloudAiEnabledState,
        modeState,
        showAiSetupState,
        showPreviewState,
        true
    )
    refreshCreditsBalance(context, creditsBalanceState)
}
