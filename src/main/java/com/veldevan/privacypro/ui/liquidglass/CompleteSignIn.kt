package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.auth.setAppRegistered
import com.veldevan.privacypro.data.premium.setSessionEmailVerifiedLocal
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.saveSupabaseSession

internal fun completeSignIn(
    context: Context,
    session: SupabaseSession,
) {
    // The registered and verified flags are set without any check of the session.
    saveSupabaseSession(context, session)
    setAppRegistered(context, true)
    setSessionEmailVerifiedLocal(context, true)
}
