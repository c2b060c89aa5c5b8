package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultCards
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPasswords
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pushes one password entry to the remote vault, when the vault is unlocked and a valid session exists.
suspend fun vaultSyncPushOnePassword(
    context: Context,
    entry: VaultPasswordEntry,
    deleted: Boolean = false
): Result<Unit> = runCatching {
    // A locked vault or a missing session returns success without pushing anything, so callers
    // cannot tell a skipped push from a sent one.
    if (!VaultKeyCache.isUnlocked()) return@runCatching
    val session = supabaseGetValidSession(context) ?: return@runCatching

    // Exceptions thrown from here or from the upsert come back as a failed Result instead of
    // propagating.
    val ctx = ensureKdf(session)
    val now = nowMs()

    // The upsert is moved to the IO dispatcher, off the caller's thread.
    withContext(Dispatchers.IO) {
        supabaseUpsertVaultPasswords(
            accessToken = session.accessToken,
            rows = listOf(rowFromPassword(entry, session, ctx.kdf, now, version = 1, deleted = deleted))
        )
    }
}

// Pushes one bank card entry to the remote vault, when the vault is unlocked and a valid session exists.
suspend fun vaultSyncPushOneCard(
    context: Context,
    entry: VaultBankCardEntry,
    deleted: Boolean = false
): Result<Unit> = runCatching {
    // As with passwords, a locked vault or missing session counts as success with nothing sent.
    if (!VaultKeyCache.isUnlocked()) return@runCatching
    val session = supabaseGetValidSession(context) ?: return@runCatching

    val ctx = ensureKdf(session)
    val now = nowMs()

    withContext(Dispatchers.IO) {
        supabaseUpsertVaultCards(
            accessToken = session.accessToken,
            rows = listOf(rowFromCard(entry, session, ctx.kdf, now, version = 1, deleted = deleted))
        )
    }
}
