package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.supabase.supabaseResetPasswordRequest

/** Sends a password reset email to [email]. */
internal suspend fun sendPasswordResetEmail(email: String) {
    // Any exception thrown by the request reaches the caller uncaught here.
    supabaseResetPasswordRequest(email)
}
