package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession

/**
 * Pull-only sync — never pushes. Returns null when the vault is locked, no valid session
 * is available, the key context is push-only, or any step fails.
 */
suspend fun vaultSyncPullOnly(context: Context): SyncResult? = runCatching {
    // Checked first, so a locked vault returns before any session lookup.
    if (!VaultKeyCache.isUnlocked()) return@runCatching null
    val session = supabaseGetValidSession(context) ?: return@runCatching null
    val keyContext = ensureKdf(session)
    // A push-only key context must never reach pullAndMerge.
    if (keyContext.pushOnly) return@runCatching null
    val kdf = keyContext.kdf
    pullAndMerge(session, kdf, context)
}.getOrNull()
