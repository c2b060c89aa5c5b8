package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.saveSupabaseSession

/**
 * Saves the Supabase session (a failure to save is ignored), marks this
 * install as registered and records the account's email as verified.
 */
internal fun persistSignedInSession(context: Context, session: SupabaseSession) {
    // Any error from saving is discarded, so both flags below are still set.
    runCatching { saveSupabaseSession(context, session) }
    // This flag is set even when the session was not saved.
    setAppRegistered(context, true)
    setSessionEmailVerifiedLocal(context, true)
}
