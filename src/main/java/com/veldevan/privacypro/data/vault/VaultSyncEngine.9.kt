package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseUpsertOtpAccounts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private var cachedVaultKeyContext: VaultKeyContext? = null

/**
 * Push one OTP account (create/update). Deletes should pass deleted = true.
 */
suspend fun vaultSyncPushOneOtp(
    context: Context,
    acc: OtpAccount,
    deleted: Boolean = false,
): Result<Unit> = runCatching {
  // A locked vault or missing session still yields success, but nothing is sent.
  if (!VaultKeyCache.isUnlocked()) return@runCatching
  val session = supabaseGetValidSession(context) ?: return@runCatching
  val kdf = ensureKdf(session).kdf
  val now = nowMs()
  withContext(Dispatchers.IO) {
    supabaseUpsertOtpAccounts(
        session.accessToken,
        listOf(rowFromOtp(acc, session, kdf, now, 1, deleted)),
    )
  }
}

/**
 * Full vault sync:
 * 1) Ensure the vault key context (KDF) is available
 * 2) Pull + merge remote OTP accounts (including tombstones), unless the context is push-only
 * 3) Push local OTP snapshot (so local changes are reflected remotely)
 * 4) Sync the privacy AI data; its failure does not fail the vault sync
 *
 * Returns null when the vault is locked, there is no session, or the sync fails.
 */
suspend fun vaultSyncFull(context: Context, resealOnMismatch: Boolean = false): SyncResult? = runCatching {
  if (!VaultKeyCache.isUnlocked()) return@runCatching null
  val session = supabaseGetValidSession(context) ?: return@runCatching null
  val ctx = ensureKdf(session, resealOnMismatch)
  val result = if (ctx.pushOnly) {
    pushSnapshot(session = session, kdf = ctx.kdf, context = context)
    // Cache the context with push-only cleared, so the next full sync pulls and merges instead of
    // pushing again.
    cachedVaultKeyContext = ctx.copy(pushOnly = false)
    SyncResult(0, 0, 0)
  } else {
    val merged = pullAndMerge(session, ctx.kdf, context)
    // Push after merging, so remote rows match the merged local state.
    pushSnapshot(session, ctx.kdf, context)
    merged
  }
  // The inner runCatching keeps a privacy AI failure from discarding the vault result.
  runCatching { privacyAiSyncFull(context, session.userId, session.accessToken) }
  result
}.getOrNull()
