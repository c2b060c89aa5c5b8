package com.veldevan.privacypro

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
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
import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.premium.getEffectivePlanTier
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.data.supabase.saveSupabaseSession
import com.veldevan.privacypro.testing.FakeAndroidKeyStore
import com.veldevan.privacypro.testing.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The paywall and the two ways to pay, as a signed-in free account meets them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaywallAndPaymentsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun signIn() {
        FakeAndroidKeyStore.install()
        StubServer.reset()
        saveSupabaseSession(context, StubServer.signUpConfirmed("free@example.test", "password-f"))
        setAppRegistered(context, true)
        setWelcomeSeen(context, true)
    }

    @Test fun aFreeAccountLandsOnTheUpgradeScreenAndNeitherWayToPayCompletes() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Privacy AI").performClick()
            rule.onNodeWithText("Upgrade to Pro").assertIsDisplayed()

            rule.onNodeWithText("Monthly").performScrollTo().performClick()
            rule.onNodeWithText("Pay now").performScrollTo().performClick()
            rule.onNodeWithText("Google Play").performClick()
            // No Play Store answers under Robolectric: the library reports billing unavailable.
            rule.waitUntilExactlyOneExists(hasText("Google Play Billing unavailable"), 10_000)
            assertFalse(isPremiumActive(context))

            rule.onNodeWithText("Pay now").performScrollTo().performClick()
            rule.onNodeWithText("Card (Stripe)").performClick()
            // The stand-in's checkout function opens no PaymentIntent and says why.
            rule.waitUntilExactlyOneExists(hasText("Nothing was charged", substring = true), 10_000)
            assertFalse(isPremiumActive(context))
        }
    }


    @Test fun premiumGrantedByTheServerReachesTheAppAndThePaywallStopsShowing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Scam & phishing check").performClick()
            rule.onNodeWithText("Upgrade to Pro").assertIsDisplayed()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            StubServer.grantPremium("free@example.test", "yearly")
            // The next pass of the premium sync, which runs every 20 s while the app is resumed.
            rule.mainClock.advanceTimeBy(20_000)
            rule.waitUntil(10_000) { isPremiumActive(context) }
            assertEquals(UpgradePlanKey.Yearly, getEffectivePlanTier(context))

            rule.onNodeWithText("Scam & phishing check").performClick()
            rule.onAllNodesWithText("Upgrade to Pro").assertCountEquals(0)
        }
    }
}
