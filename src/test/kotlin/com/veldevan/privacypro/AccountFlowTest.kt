package com.veldevan.privacypro

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.otp.generateTotp
import com.veldevan.privacypro.data.otp.parseOtpAuthUri
import com.veldevan.privacypro.data.supabase.loadSupabaseSession
import com.veldevan.privacypro.data.supabase.registerDeviceOnServer
import com.veldevan.privacypro.data.supabase.supabaseChallengeFactor
import com.veldevan.privacypro.data.supabase.supabaseJsonObject
import com.veldevan.privacypro.data.supabase.supabaseRequest
import com.veldevan.privacypro.data.supabase.supabaseSignUp
import com.veldevan.privacypro.data.supabase.supabaseVerifyFactor
import com.veldevan.privacypro.testing.ProviderSignInStandIn
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.testing.signInForTest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account jobs as a user does them, from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized window, so the whole sign-in form fits without scrolling.
@Config(qualifiers = "w411dp-h891dp")
class AccountFlowTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val email = "ana@example.com"

    @Before fun setUp() {
        StubServer.reset()
    }

    @Test fun signUpReadTheCodeVerifyAndLandInTheApp() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Skip").performClick()
            rule.onNodeWithText("No account yet? Create one").performClick()
            rule.waitForText("Full name")
            rule.field("Full name").performTextInput("Ana Silva")
            rule.field("Email").performTextInput(email)
            rule.field("Password").performTextInput("first-pass-1")
            rule.onNodeWithText("Create account").performClick()
            rule.waitForText("Confirm your email")
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(StubServer.latestCode(email))
            rule.onNodeWithText("Verify").performClick()
            rule.waitForText("Scan device")
            // Signing out shows the form without the sign-up's note.
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Sign out").performScrollTo().performClick()
            rule.waitForText("Welcome back")
            rule.onNodeWithText("We sent a code to", substring = true).assertDoesNotExist()
        }
    }

    @Test fun signInWithAWrongPasswordShowsTheError() {
        StubServer.signUpConfirmed(email, "right-pass-1")
        setWelcomeSeen(context, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.field("Email").performTextInput(email)
            rule.field("Password").performTextInput("wrong-pass-1")
            rule.onNodeWithText("Sign in").performClick()
            rule.waitForText("Invalid login credentials")
        }
    }

    @Test fun twoStepSignInAsksForTheAuthenticatorCode() {
        val session = StubServer.signUpConfirmed(email, "two-step-1")
        // A TOTP factor enrolled and verified through the server's own endpoints.
        val factor = supabaseJsonObject(
            supabaseRequest("POST", "/auth/v1/factors", session.accessToken, JSONObject().put("factor_type", "totp").put("friendly_name", "Phone")),
        )
        val account = parseOtpAuthUri(factor.getJSONObject("totp").getString("uri"))!!
        fun currentCode() = generateTotp(account, System.currentTimeMillis())!!
        runBlocking {
            val factorId = factor.getString("id")
            supabaseVerifyFactor(session.accessToken, factorId, supabaseChallengeFactor(session.accessToken, factorId), currentCode())
        }
        setWelcomeSeen(context, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.field("Email").performTextInput(email)
            rule.field("Password").performTextInput("two-step-1")
            rule.onNodeWithText("Sign in").performClick()
            rule.waitForText("Two-step verification")
            // Cancel drops the half-signed-in session; the form keeps what was typed.
            rule.onNodeWithText("Cancel").performClick()
            rule.waitForText("Sign in")
            assertNull(loadSupabaseSession(context))
            rule.onNodeWithText("Sign in").performClick()
            rule.waitForText("Two-step verification")
            rule.field("6-digit code").performTextInput(if (currentCode() == "000000") "111111" else "000000")
            rule.onNodeWithText("Verify").performClick()
            rule.waitForText("That code didn't work. Try the current one.")
            rule.field("6-digit code").performTextInput(currentCode())
            rule.onNodeWithText("Verify").performClick()
            rule.waitForText("Scan device")
        }
    }

    @Test fun resetThePasswordThenSignInWithTheNewOne() {
        StubServer.signUpConfirmed(email, "old-pass-1")
        setWelcomeSeen(context, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Forgot password?").performClick()
            rule.field("Email").performTextInput(email)
            rule.onNodeWithText("Send reset code").performClick()
            rule.waitForText("Reset code")
            rule.field("Reset code").performTextInput(StubServer.latestCode(email))
            rule.onNodeWithText("Verify").performClick()
            rule.waitForText("Set a new password")
            rule.field("New password").performTextInput("new-pass-1")
            rule.field("Confirm new password").performTextInput("new-pass-1")
            rule.onNodeWithText("Update password").performClick()
            rule.waitForText("Password updated. Sign in with your new password.")
            rule.field("Email").performTextInput(email)
            rule.field("Password").performTextInput("new-pass-1")
            rule.onNodeWithText("Sign in").performClick()
            rule.waitForText("Scan device")
        }
    }

    @Test fun aThirdDeviceHitsTheGateAndRemovingOneLetsItIn() {
        signInForTest(context, email)
        // Two other devices of the same account take both slots.
        runBlocking {
            for (id in listOf("android-phone", "android-tablet")) {
                registerDeviceOnServer(context, id, "android", id, "Android 14", "1.2.8")
            }
        }
        setWelcomeSeen(context, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Device limit reached")
            rule.onNodeWithText("Manage devices").performClick()
            rule.waitForText("android-tablet")
            rule.onAllNodes(hasContentDescription("Remove device")).onFirst().performClick()
            rule.waitForText("Device removed.")
            // Back (the header's first button) to the limit view, then in.
            rule.onAllNodes(hasClickAction()).onFirst().performClick()
            rule.onNodeWithText("Try again").performClick()
            rule.waitForText("Scan device")
        }
    }

    @Test fun aVerificationLinkFillsTheCode() {
        runBlocking { runCatching { supabaseSignUp(email, "link-pass-1", "Ana Silva") } }
        val code = StubServer.latestCode(email)
        setWelcomeSeen(context, true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("privacypro://auth/verify?email=$email&code=$code"))
            .setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitForText("Confirm your email")
            val field = rule.onAllNodes(hasSetTextAction()).onFirst().fetchSemanticsNode()
            assertEquals(code, field.config[SemanticsProperties.EditableText].text)
            rule.onNodeWithText("Verify").performClick()
            rule.waitForText("Scan device")
        }
    }

    @Test fun continueWithGoogleSignsInThroughTheSdk() {
        setWelcomeSeen(context, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Continue with Google").performClick()
            scenario.onActivity { assertTrue(ProviderSignInStandIn.answer(it, "gil@example.com")) }
            rule.waitForText("Scan device")
        }
    }

    @Test fun continueWithFacebookSignsInThroughTheActivityResult() {
        setWelcomeSeen(context, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Continue with Facebook").performClick()
            scenario.onActivity { assertTrue(ProviderSignInStandIn.answer(it, "fay@example.com")) }
            rule.waitForText("Scan device")
        }
    }

    /** The text field labelled [label]. */
    private fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    /** Waits for the backend's answer to put [text] on the screen. */
    private fun ComposeTestRule.waitForText(text: String) {
        runCatching { waitUntil(20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("\"$text\" never showed; the screen: " + screenText(), it) }
    }

    private fun ComposeTestRule.screenText(): List<String> =
        onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap(::walk)
            walk(root)
        }
}
