package com.veldevan.privacypro

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.credits.CreditsRepository
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.premium.getEffectivePlanTier
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.data.premium.premiumStateVersion
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import com.veldevan.privacypro.data.premium.setPremiumGranted
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The paywall and the two ways to pay, as a signed-in free account meets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaywallAndPaymentsTest {
    /**
     * An empty rule hosts no activity of its own: each test launches MainActivity through
     * ActivityScenario, and the rule then finds the nodes that activity composes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun signIn() {
        // Reset runs before sign-in, so the account is signed in against the server state this
        // test starts from rather than one left by an earlier test.
        StubServer.reset()
        signInForTest(context, "free@example.test")
        setWelcomeSeen(context, true)
    }

    /**
     * Both routes are tried in one session. After the Play attempt fails, the paywall is still
     * open, so Pay now can be tapped again for the card route. Premium must be off after each.
     */
    @Test fun aFreeAccountLandsOnTheUpgradeScreenAndNeitherWayToPayCompletes() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("All Features").performClick()
            rule.onNodeWithText("Privacy AI").performClick()
            rule.onNodeWithText("Upgrade to Pro").assertIsDisplayed()

            // A plan is chosen before Pay now. performScrollTo brings each node into view on the
            // 891dp-high screen set in @Config before it is clicked.
            rule.onNodeWithText("Monthly").performScrollTo().performClick()
            rule.onNodeWithText("Pay now").performScrollTo().performClick()
            // Pay now offers a choice of two ways to pay; the store route is tried first.
            rule.onNodeWithText("Google Play").performClick()
            // No Play Store answers under Robolectric: the library reports billing unavailable.
            awaitText("Google Play Billing unavailable")
            // Checked only after the error text shows, so the failed store attempt has finished
            // before premium is read.
            assertFalse(isPremiumActive(context))

            rule.onNodeWithText("Pay now").performScrollTo().performClick()
            rule.onNodeWithText("Card (Stripe)").performClick()
            // The stand-in's checkout function opens no PaymentIntent and says why.
            awaitText("Nothing was charged", substring = true)
            // The card route leaves premium off as well, read once its message is on screen.
            assertFalse(isPremiumActive(context))
        }
    }

    /**
     * First checks that both ways into the scam check, Home's quick action and the All Features
     * card, lead to the paywall. Then it grants premium on the server and lets the app's sync
     * carry it in.
     */
    @Test fun premiumGrantedByTheServerReachesTheAppAndThePaywallStopsShowing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Home's quick action is gated as the card is.
            rule.onNodeWithText("Scam check").performClick()
            rule.onNodeWithText("Upgrade to Pro").assertIsDisplayed()
            // Back closes the upgrade screen, so the next tab can be tapped.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("All Features").performClick()
            rule.onNodeWithText("Scam & phishing check").performClick()
            rule.onNodeWithText("Upgrade to Pro").assertIsDisplayed()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            // This changes only the server. The app learns of it only when its sync next runs.
            StubServer.grantPremium("free@example.test", "yearly")
            // The version is read before the clock moves, so the wait below can tell the sync's
            // write apart from any earlier change.
            val version = premiumStateVersion.value
            // The next pass of the premium sync, which runs every 20 s while the app is resumed;
            // it announces a change through premiumStateVersion once it has stored it.
            rule.mainClock.advanceTimeBy(20_000)
            // Waiting on the version, not on isPremiumActive, means the stored state is complete
            // before it is read. Polling in real time covers the sync's work, which does not run
            // on the test clock.
            awaitTrue("premium from the server") { premiumStateVersion.value != version }
            assertTrue(isPremiumActive(context))
            // The plan string "yearly" given to StubServer comes back as UpgradePlanKey.Yearly.
            assertEquals(UpgradePlanKey.Yearly, getEffectivePlanTier(context))

            rule.onNodeWithText("Scam & phishing check").performClick()
            // A count of zero means no upgrade node is composed at all once premium is active, not
            // merely hidden.
            rule.onAllNodesWithText("Upgrade to Pro").assertCountEquals(0)
        }
    }

    /**
     * The top-up sheet is reached from the plan page. Both routes fail, and the credit balance
     * must end where it began.
     */
    @Test fun theCreditTopUpSheetOffersBothWaysToPayAndAddsNothingUnpaid() {
        // The plan page is a paid account's (set by code); its top-up pays through MainActivity's sheet.
        setPremiumGranted(context, UpgradePlanKey.Lifetime)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Manage plan").performClick()
            // The starting balance is read from CreditsRepository rather than written as a number,
            // so the test holds for whatever the Lifetime grant gives.
            val before = CreditsRepository.getCreditBalance(context)
            rule.onNodeWithText("$before credits").assertIsDisplayed()
            rule.onNodeWithText("Top up credits").performClick()
            rule.onNodeWithText("50 credits").performClick()
            rule.onNodeWithText("Google Play").performClick()
            // The same store message as on the paywall: both paths go through the same billing
            // call.
            awaitText("Google Play Billing unavailable")
            rule.onNodeWithText("Card (Stripe)").performClick()
            awaitText("Nothing was charged", substring = true)
            // Unchanged balance, e.g. 5 before and 5 after: a failed payment adds no credits.
            assertEquals(before, CreditsRepository.getCreditBalance(context))
        }
    }

    /** Waits in real time: the store and the stand-in answer on other threads, not on the test clock. */
    private fun awaitTrue(what: String, condition: () -> Boolean) {
        // Fifteen seconds of wall-clock time bounds the whole wait, however many loops it takes.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // waitForIdle lets compose apply whatever state a background answer has set before the
            // condition reads the tree.
            rule.waitForIdle()
            if (condition()) return
            // On timeout the error lists every text on screen, found by matching the empty
            // substring, which any text node contains.
            check(System.currentTimeMillis() < deadline) {
                "Still waiting for $what; the screen shows: " + rule.onAllNodes(hasText("", substring = true))
                    .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            }
            // A short real sleep lets the other threads progress between checks.
            Thread.sleep(50)
        }
    }

    /**
     * substring is passed to hasText, so a phrase like "Nothing was charged" matches inside a
     * longer message.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        awaitTrue("\"$text\"") { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
