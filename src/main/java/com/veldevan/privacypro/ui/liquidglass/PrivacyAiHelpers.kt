package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.credits.CreditsRepository
import com.veldevan.privacypro.data.premium.isCloudAiEnabled
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.data.vault.PrivacyAiChatMessage
import com.veldevan.privacypro.data.vault.PrivacyAiConversation
import com.veldevan.privacypro.data.vault.getOrCreateDefaultConversation
import com.veldevan.privacypro.data.vault.messagesForConversation
import java.time.LocalDate

/** Security patches older than this many days are flagged in the report. */
private const val PATCH_MAX_AGE_DAYS = 180L

/** Android versions below this one no longer get security updates; the report asks to update. */
private const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.Q

/**
 * Builds the privacy report from the device state the report's insights name: developer options,
 * USB debugging, enabled accessibility services, a test-keys build, an old security patch and an
 * old Android version. Each finding lowers the score by ten points per severity step.
 */
internal fun computePrivacyAiReport(context: Context): PrivacyAiReport {
    val resolver = context.contentResolver
    val insights = mutableListOf<PrivacyInsight>()
    fun add(title: Int, detail: Int, severity: Int) {
        insights += PrivacyInsight(context.getString(title), context.getString(detail), severity)
    }
    if (Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1) {
        add(R.string.privacy_ai_insight_usb_debug, R.string.privacy_ai_insight_usb_debug_detail, 3)
    }
    if (Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
        add(R.string.privacy_ai_insight_dev_options, R.string.privacy_ai_insight_dev_options_detail, 2)
    }
    val accessibility = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
    if (!accessibility.isNullOrBlank()) {
        add(R.string.privacy_ai_insight_accessibility, R.string.privacy_ai_insight_accessibility_detail, 2)
    }
    if (Build.TAGS?.contains("test-keys") == true) {
        add(R.string.privacy_ai_insight_nonstandard_build, R.string.privacy_ai_insight_nonstandard_build_detail, 3)
    }
    // An unreadable patch date says nothing about its age, so it raises no finding.
    val patch = runCatching { LocalDate.parse(Build.VERSION.SECURITY_PATCH) }.getOrNull()
    if (patch != null && patch.isBefore(LocalDate.now().minusDays(PATCH_MAX_AGE_DAYS))) {
        add(R.string.privacy_ai_insight_patch_attention, R.string.privacy_ai_insight_patch_attention_detail, 2)
    }
    if (Build.VERSION.SDK_INT < MIN_SUPPORTED_SDK) {
        add(R.string.privacy_ai_insight_update_device, R.string.privacy_ai_insight_update_device_detail, 3)
    }
    val score = (100 - insights.sumOf { it.severity } * 10).coerceIn(0, 100)
    val headline = context.getString(
        when (scoreBucket(context, score)) {
            "high" -> R.string.privacy_ai_report_headline_high
            "medium" -> R.string.privacy_ai_report_headline_medium
            else -> R.string.privacy_ai_report_headline_low
        },
    )
    return PrivacyAiReport(score, headline, insights.sortedByDescending { it.severity })
}

/** The coarse band a score falls in, the only part of the report sent without the full summary. */
internal fun scoreBucket(context: Context, score: Int): String = when {
    score >= 80 -> "high"
    score >= 50 -> "medium"
    else -> "low"
}

/**
 * Loads (or starts) the user's conversation and its newest 30 messages. [boxScope] is the
 * screen's layout scope the caller passes along; the history does not depend on it.
 */
internal fun reloadChatHistory(
    boxScope: BoxWithConstraintsScope,
    context: Context,
    userIdState: MutableState<String>,
    activeConversationState: MutableState<PrivacyAiConversation?>,
    modelState: MutableState<String>,
    chatHistoryState: MutableState<List<PrivacyAiChatMessage>>,
    userId: String,
) {
    userIdState.value = userId
    val (conversation, snapshot) = getOrCreateDefaultConversation(context, userId, modelState.value)
    activeConversationState.value = conversation
    chatHistoryState.value = messagesForConversation(snapshot, conversation.id).takeLast(30)
}

/**
 * Reads whether cloud AI may be used (premium and the cloud toggle both on). Cloud off forces the
 * local mode; on the first load ([initial]) cloud on picks the cloud mode and closes the setup.
 */
internal fun refreshCloudAiToggle(
    context: Context,
    cloudAiEnabledState: MutableState<Boolean>,
    modeState: MutableState<PrivacyAiMode>,
    showAiSetupState: MutableState<Boolean>,
    showPreviewState: MutableState<Boolean>,
    initial: Boolean,
) {
    val enabled = isPremiumActive(context) && isCloudAiEnabled(context)
    cloudAiEnabledState.value = enabled
    if (!enabled) {
        modeState.value = PrivacyAiMode.Local
    } else if (initial) {
        modeState.value = PrivacyAiMode.ChatGpt
        showAiSetupState.value = false
        showPreviewState.value = false
    }
}

/** Reads the credit balance into [creditsBalanceState]. */
internal fun refreshCreditsBalance(context: Context, creditsBalanceState: MutableState<Int>) {
    creditsBalanceState.value = CreditsRepository.getCreditBalance(context)
}

/** E-mail addresses. */
private val EMAIL_REGEX = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

/** Card-like numbers: 13 to 19 digits, optionally grouped by spaces or dashes. */
private val CARD_REGEX = Regex("\\b\\d(?:[ -]?\\d){12,18}\\b")

/** Phone numbers: an optional +, then at least eight digits with spaces, dashes or brackets. */
private val PHONE_REGEX = Regex("\\+?\\(?\\d[\\d ()-]{6,}\\d")

/**
 * Replaces e-mail addresses, card-like numbers and phone numbers with placeholders, so none of
 * them leaves the device. Cards go before phones, whose pattern would also match them.
 */
internal fun redactForNetwork(text: String): String =
    text.replace(EMAIL_REGEX, "[email]")
        .replace(CARD_REGEX, "[card]")
        .replace(PHONE_REGEX, "[phone]")

/** The report reduced to its score band and the kinds of findings, without any device detail. */
internal fun buildMinimizedContextSummary(context: Context, report: PrivacyAiReport?): String {
    if (report == null) return "privacy_status_bucket=${scoreBucket(context, 0)}"
    val findings = report.insights.joinToString(", ") { it.title }.ifEmpty { "none" }
    return "privacy_status_bucket=${scoreBucket(context, report.score)}; findings=$findings"
}

/** The on-device answer: a tip chosen by the topic words in [prompt]. */
internal fun replyForPrompt(context: Context, prompt: String): String {
    val p = prompt.lowercase()
    val res = when {
        "accessib" in p -> R.string.privacy_ai_reply_accessibility
        listOf("adb", "usb", "debug", "developer").any { it in p } -> R.string.privacy_ai_reply_adb
        listOf("browser", "chrome", "cookie", "tracking").any { it in p } -> R.string.privacy_ai_reply_browser
        "permission" in p -> R.string.privacy_ai_reply_permissions
        listOf("update", "patch").any { it in p } -> R.string.privacy_ai_reply_updates
        else -> R.string.privacy_ai_reply_default
    }
    return context.getString(res)
}
