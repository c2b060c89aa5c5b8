package com.veldevan.privacypro

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A new user opens the scam check from All features, pastes a message and reads the verdict. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class ScamPhishingFlowTest {
    @get:Rule val rule = createEmptyComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test fun typedMessageGetsVerdictAndCloudResult() {
        signInForTest()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Skip").performClick()
            rule.onNodeWithText("All Features").performClick()
            rule.onNodeWithText("Scam & phishing check").performClick()
            rule.onNode(hasSetTextAction()).performTextInput(
                "Dear customer, your Barclays account has been suspended. Verify within 24 hours at http://barc1ays.co.uk/secure/login",
            )
            rule.onNodeWithText("Check").performClick()
            rule.waitUntilAtLeastOneExists(hasText("No match in Safe Browsing"), 30_000)
            rule.onNodeWithText("Dangerous").assertIsDisplayed()
            rule.onNodeWithText("Phishing").assertIsDisplayed()
            rule.onNodeWithText("barc1ays.co.uk is a look-alike of barclays", substring = true).performScrollTo().assertIsDisplayed()
        }
    }
}
