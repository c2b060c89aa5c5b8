/*
 * Checks from MainActivity that choosing Arabic saves the language code and lays the app out right
 * to left. It also checks that a push handed to PrivacyProMessagingService reaches both the
 * notification tray and the in-app inbox, and that What's new lists its seeded entries and keeps a
 * dismissal across launches. The @Before step marks the welcome seen and signs in, so every launch
 * opens past the welcome. Inbox lists load off the main thread, so awaitText and awaitBadge poll
 * with waitUntil instead of relying on waitForIdle.
 */
package com.veldevan.privacypro

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.veldevan.privacypro.data.locale.getSavedLanguageCode
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.service.PrivacyProMessagingService
import org.junit.Assert.assertEquals
import org.junit.Before
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, the two inboxes and the push path, each tried from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndInboxTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun pastWelcome() {
        setWelcomeSeen(app, true)
        signInForTest(app)
    }

    /**
     * Picking a language brings the activity back. The test then checks the saved code, the new
     * activity's layout direction, and that Settings is still the screen shown.
     */
    @Test fun switchingToArabicSavesItAndLaysTheAppOutRightToLeft() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Language").performScrollTo().performClick()
            rule.onNodeWithText("العربية", substring = true).performClick()
            // Lets the tap's save and the activity's return finish before the stored code is read.
            rule.waitForIdle()
            assertEquals("ar", getSavedLanguageCode(app))
            scenario.onActivity { activity ->
                assertEquals(View.LAYOUT_DIRECTION_RTL, activity.resources.configuration.layoutDirection)
            }
            // The activity came back in the new language, still on Settings.
            rule.onNodeWithText("Legal").performScrollTo().assertIsDisplayed()
        }
    }

    @Test fun pushedMessageReachesTrayAndInboxAndReadingItClearsTheBadge() {
        // Granted before launch, so the service is allowed to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("All Features").performClick()
            // The badge is absent before the push, so its later "1" comes from this message.
            rule.onNodeWithTag("notifications_badge").assertDoesNotExist()
            // Robolectric builds and creates the service, and the test calls onMessageReceived
            // directly, with no messaging backend involved.
            val service = Robolectric.buildService(PrivacyProMessagingService::class.java).create().get()
            // The title is what the inbox shows. deep_link is expected again as an extra on the
            // notification's tap intent.
            service.onMessageReceived(
                RemoteMessage.Builder("privacypro@fcm.googleapis.com")
                    .addData("id", "breach-1")
                    .addData("title", "Password found in a breach")
                    .addData("body", "Change the password of your shop account.")
                    .addData("type", "SecurityAlert")
                    .addData("deep_link", "privacypro://vault")
                    .build(),
            )
            rule.waitForIdle()

            val tray = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            // Exactly one notification in the tray for one message.
            assertEquals(1, tray.size)
            // The tap intent is read from the PendingIntent's saved intent: it must open
            // MainActivity and carry the deep link.
            val tap = shadowOf(tray.single().contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            assertEquals("privacypro://vault", tap.getStringExtra("deep_link"))

            awaitBadge("notifications_badge", "1")
            rule.onNodeWithContentDescription("Notifications").performClick()
            awaitText("1 unread")
            // Opening the message marks it read, so the count falls from 1 unread to 0 unread.
            rule.onNodeWithText("Password found in a breach").performClick()
            awaitText("0 unread")
            rule.onNodeWithContentDescription("Back").performClick()
            // After Back the badge is gone entirely, not showing 0.
            awaitBadge("notifications_badge", null)
        }
    }

    @Test fun whatsNewListsTheSeededEntriesAndDismissRemovesOne() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("All Features").performClick()
            // Five entries are seeded for a new install.
            awaitBadge("whats_new_badge", "5")
            rule.onNodeWithContentDescription("What's new").performClick()
            awaitText("Check a message or link before you trust it")
            rule.onAllNodesWithText("Tap to dismiss").assertCountEquals(5)
            rule.onNodeWithText("Check a message or link before you trust it").performClick()
            // Waits for the list to shrink from five to four before checking that the tapped entry
            // is gone.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Tap to dismiss").fetchSemanticsNodes().size == 4 }
            rule.onAllNodesWithText("Check a message or link before you trust it").assertCountEquals(0)
            rule.onNodeWithContentDescription("Back").performClick()
            awaitBadge("whats_new_badge", "4")
        }
        // Seeded once: a later start does not bring the dismissed entry back.
        ActivityScenario.launch(MainActivity::class.java).use {
            // The second launch in the same test reads the stored state, so the badge must still
            // read 4, not 5.
            rule.onNodeWithText("All Features").performClick()
            awaitBadge("whats_new_badge", "4")
        }
    }

    /** The inbox reads its lists off the main thread, which the compose clock does not wait for. */
    private fun awaitText(text: String) {
        // Matches by substring, so "1 unread" is found inside a longer line.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits until the badge tagged [tag] shows [count], or is gone when [count] is null. */
    private fun awaitBadge(tag: String, count: String?) {
        // When count is null, the tagged node must be absent. Otherwise the joined text of its
        // first child must equal count, e.g. "5". The unmerged tree is used because the number
        // sits in a child of the tagged node.
        rule.waitUntil(5_000) {
            val badge = rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
            if (count == null) badge.isEmpty()
            else badge.isNotEmpty() && rule.onNodeWithTag(tag, useUnmergedTree = true).onChild()
                .fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)?.joinToString() == count
        }
    }
}
