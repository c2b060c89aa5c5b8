/*
 * Builds the auto-fix queue from the device's current issues and opens the first fix. Issue
 * detection runs on the default dispatcher, and acknowledged issues are dropped. Each remaining
 * issue title is matched by phrase against seven possible FixActions, in a fixed order, and each
 * action names a system settings intent action or none. The queue, status message and busy flag
 * are written back through the caller's MutableState holders.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAutoFix(
    appContext: Context,
    autofixNone: String,
    openFixIntent: (String) -> Unit,
    fix1Title: String,
    fix1Detail: String,
    fix2Title: String,
    fix2Detail: String,
    fix3Title: String,
    fix3Detail: String,
    fix4Title: String,
    fix4Detail: String,
    fix5Title: String,
    fix5Detail: String,
    fix6Title: String,
    fix6Detail: String,
    fix7Title: String,
    fix7Detail: String,
    fixQueue: MutableState<List<FixAction>>,
    fixMessage: MutableState<String>,
    fixBusy: MutableState<Boolean>,
) {
    // Detection runs off the calling dispatcher; the rest of the function resumes on the caller's
    // context to write state.
    val detected = withContext(Dispatchers.Default) {
        detectIssues(appContext)
    }
    val currentIssues = dropAcknowledgedIssues(appContext, detected)

    // Matching is a case-insensitive substring test on titles, so these phrases must stay in step
    // with the titles detectIssues produces; the order of these checks sets the queue order.
    val actions = buildList {
        if (currentIssues.any { it.title.contains("Security patch", ignoreCase = true) }) {
            add(FixAction(fix1Title, fix1Detail, "android.settings.SYSTEM_UPDATE_SETTINGS"))
        }
        // Either title yields the same single action, so it is added once even when both are
        // present.
        if (currentIssues.any { it.title.contains("USB debugging", ignoreCase = true) ||
                it.title.contains("Developer options", ignoreCase = true) }) {
            add(FixAction(fix2Title, fix2Detail, "android.settings.APPLICATION_DEVELOPMENT_SETTINGS"))
        }
        if (currentIssues.any { it.title.contains("Accessibility services", ignoreCase = true) }) {
            add(FixAction(fix3Title, fix3Detail, "android.settings.ACCESSIBILITY_SETTINGS"))
        }
        if (currentIssues.any { it.title.contains("Device admin apps", ignoreCase = true) }) {
            add(FixAction(fix4Title, fix4Detail, "android.settings.DEVICE_ADMIN_SETTINGS"))
        }
        if (currentIssues.any { it.title.contains("Apps can request installs", ignoreCase = true) }) {
            add(FixAction(fix5Title, fix5Detail, "android.settings.MANAGE_UNKNOWN_APP_SOURCES"))
        }
        if (currentIssues.any { it.title.contains("High-risk permissions", ignoreCase = true) }) {
            add(FixAction(fix6Title, fix6Detail, "android.settings.APPLICATION_SETTINGS"))
        }
        if (currentIssues.any { it.title.contains("Root indicator", ignoreCase = true) ||
                it.title.contains("Test build", ignoreCase = true) }) {
            // This fix carries a null intent action, so no settings screen is opened for it.
            add(FixAction(fix7Title, fix7Detail, null))
        }
    }

    fixQueue.value = actions
    if (actions.isEmpty()) {
        fixMessage.value = autofixNone
    } else {
        // For example, three matched actions format the prepared message with 3.
        fixMessage.value = appContext.getString(R.string.autofix_msg_prepared, actions.size)
        // Only the first action is opened automatically; a null or blank action, as with the root
        // or test-build fix, opens nothing.
        actions.first().intentAction?.takeIf { it.isNotBlank() }?.let { intentAction ->
            openFixIntent(intentAction)
        }
    }

    // The busy flag is cleared whether or not any fix was found.
    fixBusy.value = false
}
