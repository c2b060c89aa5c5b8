package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseUpdatePassword

/** Sets a new password on the account of [session]. */
internal suspend fun updatePassword(session: SupabaseSession, password: String) {
    // The password is passed on as given; the session's access token authorizes the change.
    supabaseUpdatePassword(session.accessToken, password)
}
