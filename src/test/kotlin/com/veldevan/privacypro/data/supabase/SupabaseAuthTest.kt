/*
 * Exercises the Supabase email auth flow against StubServer: sign-up that stops for email
 * confirmation, code verification, password sign-in, and refresh of an expired saved session with
 * rotating refresh tokens. Each test first installs FakeAndroidKeyStore and resets StubServer, so
 * no accounts carry over. Failures are read from the thrown exception's message or, for HTTP
 * refusals, from SupabaseHttpException.status.
 */
package com.veldevan.privacypro.data.supabase

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.testing.FakeAndroidKeyStore
import com.veldevan.privacypro.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseAuthTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        StubServer.reset()
    }

    @Test
    fun signUpThenCodeThenSignInThenRefresh() = runBlocking {
        val email = "ann@example.test"
        // Sign-up is expected to throw here because the account still waits for confirmation;
        // runCatching keeps the test going so the message can be checked.
        val signUp = runCatching { supabaseSignUp(email, "correct horse", "Ann Lee") }
        // The UI moves to code entry on exactly this wording.
        assertTrue(signUp.exceptionOrNull()?.message.orEmpty().contains("confirm your email", ignoreCase = true))

        // StubServer.latestCode returns the code the server issued for this email, and the
        // "signup" type matches the sign-up path it came from.
        val verified = supabaseVerifyOtp(email, StubServer.latestCode(email), "signup")
        assertEquals(email, verified.email)
        assertEquals("Ann Lee", verified.displayName)

        val signedIn = supabaseSignIn(email, "correct horse")
        assertEquals(verified.userId, signedIn.userId)

        // An expired stored session is refreshed and the new tokens are stored.
        saveSupabaseSession(context, signedIn.copy(expiresAt = 0))
        // expiresAt = 0 marks the saved session as expired, so supabaseGetValidSession must
        // refresh it rather than return it as is; the !! fails the test if it yields null.
        val refreshed = supabaseGetValidSession(context)!!
        assertEquals(signedIn.userId, refreshed.userId)
        assertNotEquals(signedIn.refreshToken, refreshed.refreshToken)
        assertTrue(refreshed.expiresAt > System.currentTimeMillis() / 1000)
        // Equality with the loaded session shows the refreshed tokens were written back to
        // storage, not only returned.
        assertEquals(refreshed, loadSupabaseSession(context))
        assertTrue(supabaseIsSessionAlive(context))

        // Refresh tokens rotate: the used one no longer opens a session.
        saveSupabaseSession(context, signedIn.copy(expiresAt = 0))
        // signedIn still holds the refresh token that the refresh above already spent, so this
        // second refresh is refused and null comes back.
        assertNull(supabaseGetValidSession(context))
    }

    @Test
    fun wrongPasswordAndWrongCodeAreRefused() = runBlocking {
        val email = "bob@example.test"
        runCatching { supabaseSignUp(email, "right password", "Bob") }
        val code = StubServer.latestCode(email)
        // Adds one to the real code and wraps within six digits, so the result always differs from
        // it: 004821 becomes 004822, with the zero padding kept, and 999999 wraps to 000000.
        val wrongCode = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')

        val badCode = runCatching { supabaseVerifyOtp(email, wrongCode, "signup") }.exceptionOrNull()
        assertEquals(403, (badCode as SupabaseHttpException).status)
        // The rejected code must not have confirmed the account, so password sign-in still fails
        // for lack of confirmation.
        val unconfirmed = runCatching { supabaseSignIn(email, "right password") }.exceptionOrNull()
        assertEquals("Email not confirmed", unconfirmed?.message)

        supabaseVerifyOtp(email, code, "signup")
        val badPassword = runCatching { supabaseSignIn(email, "wrong password") }.exceptionOrNull()
        assertEquals("Invalid login credentials", badPassword?.message)
    }
}
