package com.veldevan.privacypro.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.saveSupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignIn
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Signs this test's app in, so MainActivity opens past the sign-in gate: makes a confirmed account
 * on the stand-in server ([StubServer.signUpConfirmed]; an account that already exists is signed
 * in instead) and stores its session and the registered and verified flags the way the app's own
 * sign-in does. Call it before launching MainActivity; the welcome slides still show first on a
 * first start ("Skip" then leads into the app). Returns the session, e.g. for calls to the
 * backend as this user. Each call without [email] makes a new account.
 */
fun signInForTest(
    context: Context = ApplicationProvider.getApplicationContext(),
    email: String = "user-${UUID.randomUUID().toString().take(8)}@example.com",
    password: String = "password123",
): SupabaseSession {
    StubServer.ensureStarted()
    val session = runCatching { runBlocking { supabaseSignIn(email, password) } }
        .getOrElse { StubServer.signUpConfirmed(email, password) }
    saveSupabaseSession(context, session)
    setAppRegistered(context, true)
    setSessionEmailVerifiedLocal(context, true)
    return session
}
