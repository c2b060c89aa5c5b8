/*
 * Runs either the sign-in or the sign-up request on the IO dispatcher, as chosen by the current
 * auth mode. Any exception comes back as a failed Result instead of being thrown.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignIn
import com.veldevan.privacypro.data.supabase.supabaseSignUp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun authenticate(
    mode: MutableState<AuthMode>,
    email: String,
    passwordState: MutableState<String>,
    fullNameState: MutableState<String>,
): Result<SupabaseSession> = withContext(Dispatchers.IO) {
    // The mode is read once, before the request. If it changes later, the request already chosen
    // is not affected.
    val isSignIn = mode.value == AuthMode.SignIn
    runCatching {
        if (isSignIn) {
            supabaseSignIn(email, passwordState.value)
        } else {
            supabaseSignUp(
                email,
                passwordState.value,
                fullNameState.value,
            )
        }
    }
}
