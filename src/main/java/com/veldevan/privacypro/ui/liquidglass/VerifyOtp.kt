/*
 * Forwards the email, raw value and optional preset type to Supabase OTP verification, returning
 * its session.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseVerifyOtp

internal suspend fun verifyOtp(cleanEmail: String, raw: String, presetType: String?): SupabaseSession {
    return supabaseVerifyOtp(cleanEmail, raw, presetType)
}
