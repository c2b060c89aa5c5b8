package com.veldevan.privacypro

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.supabase.supabaseMigrateLegacyBackendIfNeeded

/** Migrates the legacy backend if needed, then bumps the session epoch (even if the migration failed). */
internal suspend fun migrateLegacyBackendAndBumpEpoch(
    context: Context,
    sessionEpoch: MutableState<Int>
) {
    // Failures are swallowed so the epoch below is always bumped, whether or not the migration
    // succeeded.
    runCatching { supabaseMigrateLegacyBackendIfNeeded(context) }
    sessionEpoch.value = sessionEpoch.value + 1
}
