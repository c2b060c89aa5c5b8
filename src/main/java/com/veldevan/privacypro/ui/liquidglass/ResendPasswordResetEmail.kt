package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.supabase.supabaseResetPasswordRequest

/** Sends the password reset email to [email] again. */
internal suspend fun resendPasswordResetEmail(email: String) {
    // Resending issues the same request as the first send; earlier sends aren't tracked.
    supabaseResetPasswordRequest(email)
}
