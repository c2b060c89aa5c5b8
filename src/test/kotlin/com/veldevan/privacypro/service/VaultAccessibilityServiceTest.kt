package com.veldevan.privacypro.service

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.MainActivity
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import org.junit.Assert.assertEquals
import org.junit.After
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Vault fill in Chrome: where Settings turns it on, and whether the app sees it on. */
@RunWith(RobolectricTestRunner::class)
class VaultAccessibilityServiceTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()

    // The device scan reads the same setting, and Robolectric keeps it from one test to the next.
    @After
    fun clearSetting() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, null)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun fillInChromeOpensTheAccessibilitySettingsAndSaysWhatToTurnOn() {
        setWelcomeSeen(context, true)
        signInForTest(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Feature settings").performScrollTo().performClick()
            rule.onNodeWithText("Fill in Chrome").performClick()
            // The switch is saved off the main thread before the snack shows.
            rule.waitUntilAtLeastOneExists(hasText("Turn on Privacy Pro vault fill in the accessibility settings."), 5_000)
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(context).nextStartedActivity.action)
        }
    }

    private fun enabledWith(services: String?): Boolean {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
        return VaultAccessibilityService.isEnabled(context)
    }

    @Test
    fun isEnabledFollowsTheSecureSetting() {
        val other = "com.example.reader/com.example.reader.ReaderService"
        assertEquals(
            listOf(false, false, true, true, false),
            listOf(
                enabledWith(null),
                enabledWith(other),
                // Among others, in short form as Settings writes it.
                enabledWith("$other:com.veldevan.privacypro/.service.VaultAccessibilityService"),
                enabledWith("com.veldevan.privacypro/com.veldevan.privacypro.service.VaultAccessibilityService"),
                // Another app's service of the same class name is not ours.
                enabledWith("com.example.reader/com.veldevan.privacypro.service.VaultAccessibilityService"),
            ),
        )
    }
}
