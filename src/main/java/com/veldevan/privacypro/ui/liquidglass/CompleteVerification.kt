package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.saveSupabaseSession

/**
 * Runs on the calling thread; unlike the save, exceptions from the two flag setters are not
 * caught.
 */
internal fun completeVerification(context: Context, session: SupabaseSession) {
    // A failure to persist the session does not block marking the account as verified.
    runCatching { saveSupabaseSession(context, session) }
    setAppRegistered(context, true)
    setSessionEmailVerifiedLocal(context, true)
}
