/*
 * Checks the update reminder shown at start. setUp resets the server, marks the welcome as seen
 * and signs in, so MainActivity opens straight to its own screens. The test posts a newer version
 * to the server's admin route before launching, because the check runs at start. It waits for the
 * reminder, skips that version, then relaunches to prove the skip outlives the activity. tearDown
 * resets the server for later tests.
 */
package com.veldevan.privacypro

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.testing.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check at start against the stand-in's version.json, and skipping a version. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateReminderTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        StubServer.reset()
        setWelcomeSeen(ApplicationProvider.getApplicationContext<Application>(), true)
        signInForTest()
    }

    // The stand-in goes back to advertising the installed version for the tests after this one.
    @After fun tearDown() = StubServer.reset()

    /**
     * The first launch proves the skip hides the reminder at once. The second launch is a fresh
     * activity against the same advertised version 12, so it proves the skip is kept.
     */
    @Test fun newerVersionShowsTheReminderAndASkippedOneDoesNot() {
        advertise(versionCode = 12, versionName = "1.2.9")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Version 1.2.9").assertExists()
            rule.onNodeWithText("Skip this version").performClick()
            rule.onAllNodesWithText("Update available").assertCountEquals(0)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The check runs off the main thread; give it time to answer before looking.
            Thread.sleep(1_000)
            rule.waitForIdle()
            rule.onAllNodesWithText("Update available").assertCountEquals(0)
        }
    }

    /**
     * Posts the version as JSON to the server's admin route. Reading responseCode sends the
     * request, and check fails the test unless the server answered 200.
     */
    private fun advertise(versionCode: Int, versionName: String) {
        val connection = URL(BuildConfig.SUPABASE_URL + "/__stub/admin/version").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"versionCode": $versionCode, "versionName": "$versionName"}""".toByteArray()) }
        check(connection.responseCode == 200)
        connection.disconnect()
    }
}
