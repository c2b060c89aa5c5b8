/*
 * Checks that PushRegistration.ensureTokenRegistered sends the push token to the backend only when
 * a Supabase session is saved, and that the stored token carries that account's email. setUp calls
 * StubServer.reset, so the token list starts empty in each test. registeredTokens reads what
 * StubServer received from its /__stub/push-tokens endpoint under BuildConfig.SUPABASE_URL.
 */
package com.veldevan.privacypro.data.notifications

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.BuildConfig
import com.veldevan.privacypro.data.supabase.saveSupabaseSession
import com.veldevan.privacypro.testing.StubServer
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push token reaches the backend for the signed-in account, once, and not while signed out. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        StubServer.reset()
    }

    @Test fun tokenIsRegisteredForTheSignedInAccountOnly() = runBlocking {
        // No session has been saved yet, so this call must register nothing.
        PushRegistration.ensureTokenRegistered(app)
        assertEquals(0, registeredTokens().length())

        saveSupabaseSession(app, StubServer.signUpConfirmed("push@example.com", "secret-pass"))
        PushRegistration.ensureTokenRegistered(app)
        val tokens = registeredTokens()
        assertEquals(1, tokens.length())
        assertEquals("push@example.com", tokens.getJSONObject(0).getString("email"))
    }

    /**
     * Takes the tokens array from the JSON object StubServer returns; org.json's getJSONArray
     * throws JSONException if the key is absent, so a missing list fails the test rather than
     * counting as empty.
     */
    private fun registeredTokens() =
        JSONObject(URL(BuildConfig.SUPABASE_URL + "/__stub/push-tokens").readText()).getJSONArray("tokens")
}
