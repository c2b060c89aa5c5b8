package com.veldevan.privacypro

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The first start as a new user sees it: the welcome slides, then (signed in) Home and the footer's
 * All features; never the slides again. Signed out, the sign-in screen follows the slides instead
 * (AccountFlowTest).
 */
@RunWith(RobolectricTestRunner::class)
class WelcomeFlowTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun welcomeSlidesLeadToAllFeaturesAndShowOnlyOnce() {
        signInForTest()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Privacy first").assertIsDisplayed()
            repeat(3) { rule.onNodeWithText("Next").performClick() }
            rule.onNodeWithText("Privacy AI").assertIsDisplayed()
            rule.onNodeWithText("Get started").performClick()
            rule.onNodeWithText("Quick actions").assertIsDisplayed()
            // The footer's All Features tab still reaches All features (its search box is its own).
            rule.onNodeWithText("All Features").performClick()
            rule.onNodeWithText("Search features").assertIsDisplayed()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Quick actions").assertIsDisplayed()
            rule.onAllNodesWithText("Skip").assertCountEquals(0)
        }
    }
}
