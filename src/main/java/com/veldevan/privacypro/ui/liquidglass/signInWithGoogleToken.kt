/*
 * Exchanges a Google ID token for a Supabase session under the "google" provider name.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignInWithOAuthToken

internal suspend fun signInWithGoogleToken(idToken: String): SupabaseSession =
    supabaseSignInWithOAuthToken("google", idToken)
