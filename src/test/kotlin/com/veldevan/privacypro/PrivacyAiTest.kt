/*
 * Runs the Privacy AI screen of MainActivity as a signed-in user with a Lifetime plan and its five
 * credits. It covers the report, cloud answers that spend a credit, on-device answers when credits
 * run out or cloud is off, AI setup, and starting, renaming and removing conversations. Each test
 * launches the activity, opens the screen with openPrivacyAi and asks through ask. Credit checks
 * count down from the five the @Before grant gives, e.g. 5 before a cloud answer and 4 after.
 */
package com.veldevan.privacypro

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.credits.CreditsRepository
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.premium.setPremiumGranted
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A premium user opens Privacy AI from All features, reads the report and asks questions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@OptIn(ExperimentalTestApi::class)
class PrivacyAiTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun premiumUser() {
        setWelcomeSeen(app, true)
        // No email is passed here, so signInForTest signs in whichever account it uses by default.
        signInForTest(app)
        // This user has paid (set by code): Lifetime includes five credits.
        setPremiumGranted(app, UpgradePlanKey.Lifetime)
    }

    /**
     * Waiting for the score label means the report is on screen before a test reads or scrolls it.
     */
    private fun openPrivacyAi() {
        rule.onNodeWithText("All Features").performClick()
        rule.onNodeWithText("Privacy AI").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Privacy score out of 100"), 10_000)
    }

    private fun ask(question: String) {
        // The field is matched by its placeholder together with hasSetTextAction, so plain text
        // showing the same words does not match.
        rule.onNode(hasSetTextAction() and hasText("Ask about your privacy…")).performScrollTo().performTextInput(question)
        rule.onNodeWithText("Send").performScrollTo().performClick()
    }

    @Test fun reportShowsAndCloudAnswerSpendsACreditWithTheAddressRedacted() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrivacyAi()
            rule.onNodeWithText("Recommendations").assertIsDisplayed()
            // Five at the start, the credits that come with the Lifetime grant.
            rule.onNodeWithText("5 credits").performScrollTo().assertIsDisplayed()
            // The question holds an email address, so the quoted reply shows whether it was
            // redacted before sending.
            ask("Is anna.b@example.com on a breach list?")
            // The stand-in quotes what it received: the address never reached it.
            rule.waitUntilAtLeastOneExists(hasText("You asked: \"Is [email] on a breach list?\"", substring = true), 30_000)
            // The balance is written after the reply shows.
            rule.waitUntilAtLeastOneExists(hasText("4 credits"), 10_000)
            rule.onNodeWithText("4 credits").performScrollTo().assertIsDisplayed()
            // Checked both on screen and in CreditsRepository: one cloud answer costs exactly one
            // credit, taking 5 to 4.
            assertEquals(4, CreditsRepository.getCreditBalance(app))
        }
    }

    @Test fun withoutCreditsTheCloudSaysSoAndTheDeviceStillAnswers() {
        // Five consumeCloudChat calls before launch spend all five credits, so the balance is zero
        // when the screen opens.
        repeat(5) { CreditsRepository.consumeCloudChat(app) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrivacyAi()
            ask("How do I stop browser tracking?")
            rule.waitUntilAtLeastOneExists(hasText("You have no credits left", substring = true), 10_000)
            // No quoted question appears, so the cloud gave no answer; it stopped at the missing
            // credit.
            rule.onNodeWithText("You asked", substring = true).assertDoesNotExist()
            // Switching to On device lets the same question be answered without credits.
            rule.onNodeWithText("On device").performScrollTo().performClick()
            ask("How do I stop browser tracking?")
            // The on-device answer is recognised by a phrase it contains.
            rule.waitUntilAtLeastOneExists(hasText("block third-party cookies", substring = true), 10_000)
        }
    }

    @Test fun setupNeedsAKeyAndTurningCloudOffAnswersOnTheDevice() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrivacyAi()
            rule.onNodeWithText("AI setup").performScrollTo().performClick()
            rule.onNodeWithText("Enable AI").performScrollTo().performClick()
            // Enable with an empty key shows this message and does not set chat up.
            rule.onNodeWithText("Enter an API key first.").assertIsDisplayed()
            rule.onNode(hasSetTextAction() and hasText("API key")).performTextInput("sk-test")
            // With a key filled in, the same button succeeds.
            rule.onNodeWithText("Enable AI").performScrollTo().performClick()
            rule.onNodeWithText("AI chat is set up").assertIsDisplayed()
            // Tapping this option turns cloud answers off, and the status line below confirms it.
            rule.onNodeWithText("Cloud AI answers").performScrollTo().performClick()
            rule.onNodeWithText("Cloud AI is off", substring = true).performScrollTo().assertIsDisplayed()
            ask("How do I stop browser tracking?")
            rule.waitUntilAtLeastOneExists(hasText("block third-party cookies", substring = true), 10_000)
            // The balance is still 5: an answer given on the device spends no credit.
            assertEquals(5, CreditsRepository.getCreditBalance(app))
        }
    }

    @Test fun conversationsAreStartedRenamedAndRemoved() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPrivacyAi()
            // On device is chosen first, so the question below is answered locally and spends
            // nothing.
            rule.onNodeWithText("On device").performScrollTo().performClick()
            rule.onNodeWithText("New chat").performScrollTo().performClick()
            // The default title shows twice while there are two conversations, and once again
            // after one is removed.
            rule.onAllNodesWithText("Privacy AI Chat").assertCountEquals(2)
            ask("How do I stop browser tracking?")
            rule.waitUntilAtLeastOneExists(hasText("block third-party cookies", substring = true), 10_000)
            rule.onNodeWithText("Rename").performScrollTo().performClick()
            // The rename field is found by its current text, the default title, and its contents
            // are replaced whole.
            rule.onNode(hasSetTextAction() and hasText("Privacy AI Chat")).performTextReplacement("Tracking")
            rule.onNodeWithText("Done").performScrollTo().performClick()
            rule.waitUntilAtLeastOneExists(hasText("Tracking"), 10_000)
            rule.onNodeWithText("Remove").performScrollTo().performClick()
            // The second Remove is the dialog's confirm button, told apart from the first by
            // having a dialog ancestor.
            rule.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
            // The other conversation is shown again, still empty.
            rule.onNodeWithText("Tracking").assertDoesNotExist()
            rule.onAllNodesWithText("Privacy AI Chat").assertCountEquals(1)
            // The conversation left over shows its empty-state text, since no question was asked
            // in it.
            rule.onNodeWithText("No messages yet", substring = true).assertExists()
        }
    }
}
