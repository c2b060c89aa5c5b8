package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultAddresses
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPasskeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pushes one address as a single-row upsert. Errors thrown inside become a failed Result.
 */
suspend fun vaultSyncPushOneAddress(
    context: Context,
    entry: VaultAddressEntry,
    deleted: Boolean = false,
): Result<Unit> = runCatching {
    // A locked vault or a missing session skips the push yet still returns success, so callers
    // cannot tell it was skipped.
    if (!VaultKeyCache.isUnlocked()) return@runCatching
    val session = supabaseGetValidSession(context) ?: return@runCatching
    val ctx = ensureKdf(session)
    val now = nowMs()
    // The upsert runs on the IO dispatcher, not on the caller's context.
    withContext(Dispatchers.IO) {
        supabaseUpsertVaultAddresses(session.accessToken, listOf(rowFromAddress(entry, session, ctx.kdf, now, 1, deleted)))
    }
}

// Single files are not pushed on their own; this always reports success.
suspend fun vaultSyncPushOneFile(
    context: Context,
    entry: VaultFileEntry,
    deleted: Boolean = false,
): Result<Unit> = Result.success(Unit)

// Single folders are not pushed on their own; this always reports success.
suspend fun vaultSyncPushOneFolder(
    context: Context,
    entry: VaultFolderEntry,
    deleted: Boolean = false,
): Result<Unit> = Result.success(Unit)

/**
 * Same rules as the address push, for one passkey.
 */
suspend fun vaultSyncPushOnePasskey(
    context: Context,
    entry: VaultPasskeyEntry,
    deleted: Boolean = false,
): Result<Unit> = runCatching {
    if (!VaultKeyCache.isUnlocked()) return@runCatching
    val session = supabaseGetValidSession(context) ?: return@runCatching
    val ctx = ensureKdf(session)
    val now = nowMs()
    withContext(Dispatchers.IO) {
        supabaseUpsertVaultPasskeys(session.accessToken, listOf(rowFromPasskey(entry, session, ctx.kdf, now, 1, deleted)))
    }
}
