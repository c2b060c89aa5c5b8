package com.veldevan.privacypro

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The first start as a new user sees it: the welcome slides, then the sign-in screen (the app
 * needs an account); never the slides again.
 */
@RunWith(RobolectricTestRunner::class)
class WelcomeFlowTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun welcomeSlidesLeadToSignInAndShowOnlyOnce() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Privacy first").assertIsDisplayed()
            repeat(3) { rule.onNodeWithText("Next").performClick() }
            rule.onNodeWithText("Privacy AI").assertIsDisplayed()
            rule.onNodeWithText("Get started").performClick()
            rule.onNodeWithText("Welcome back").assertIsDisplayed()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Welcome back").assertIsDisplayed()
            rule.onAllNodesWithText("Skip").assertCountEquals(0)
        }
    }
}
