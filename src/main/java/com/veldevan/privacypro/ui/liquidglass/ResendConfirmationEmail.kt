/*
 * Suspends while forwarding the email to the Supabase confirmation-resend call.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.supabase.supabaseResendConfirmationEmail

internal suspend fun resendConfirmationEmail(cleanEmail: String) {
    supabaseResendConfirmationEmail(cleanEmail)
}
