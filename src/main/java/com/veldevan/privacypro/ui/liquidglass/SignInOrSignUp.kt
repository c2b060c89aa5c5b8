/*
 * Picks sign-in or sign-up from the current mode and wraps the backend call in a Result, so
 * callers handle failure without try/catch.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignIn
import com.veldevan.privacypro.data.supabase.supabaseSignUp

internal suspend fun signInOrSignUp(
    mode: MutableState<AuthMode>,
    trimmedEmail: String,
    password: MutableState<String>,
    fullName: MutableState<String>,
): Result<SupabaseSession> =
    if (mode.value == AuthMode.SignIn) {
        runCatching { supabaseSignIn(trimmedEmail, password.value) }
    } else {
        // Any mode other than SignIn lands here, and only this path sends the full name.
        runCatching { supabaseSignUp(trimmedEmail, password.value, fullName.value) }
    }
