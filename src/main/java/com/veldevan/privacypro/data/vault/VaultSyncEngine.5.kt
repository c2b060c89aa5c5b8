package com.veldevan.privacypro.data.vault

import android.content.Context
import android.net.Uri
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.otp.loadOtpAccounts
import com.veldevan.privacypro.data.otp.parseOtpAuthUri
import com.veldevan.privacypro.data.supabase.OtpAccountRow
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.VaultPasskeyRow
import com.veldevan.privacypro.data.supabase.supabaseUpsertOtpAccounts
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultAddresses
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultCards
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPasskeys
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPasswords
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the encrypted cloud row for a passkey; a missing creation time falls back to the row timestamp. */
private fun rowFromPasskey(
    entry: VaultPasskeyEntry, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false,
): VaultPasskeyRow {
    val rowTimestamp = rowTimestamp(entry.updatedAtMs, now)
    return VaultPasskeyRow(
        session.userId,
        entry.id,
        entry.folderId,
        encryptField(kdf, entry.rpId),
        encryptField(kdf, entry.rpName),
        encryptField(kdf, entry.userName),
        encryptField(kdf, entry.userDisplayName),
        encryptField(kdf, entry.userHandleBase64),
        encryptField(kdf, entry.credentialIdBase64),
        encryptField(kdf, entry.publicKeyBase64),
        entry.coseAlgo,
        encryptField(kdf, entry.aaguidBase64),
        entry.discoverable,
        encryptField(kdf, entry.note),
        if (entry.createdAtMs > 0L) entry.createdAtMs else rowTimestamp,
        rowTimestamp,
        version,
        deleted,
    )
}

/** Decrypts a cloud passkey row back into a local entry. */
private fun rowToPasskey(row: VaultPasskeyRow, kdf: VaultKdf): VaultPasskeyEntry =
    VaultPasskeyEntry(
        id = row.localId,
        rpId = decryptField(kdf, row.rpIdEnc),
        rpName = decryptField(kdf, row.rpNameEnc),
        userName = decryptField(kdf, row.userNameEnc),
        userDisplayName = decryptField(kdf, row.userDisplayNameEnc),
        userHandleBase64 = decryptField(kdf, row.userHandleEnc),
        credentialIdBase64 = decryptField(kdf, row.credentialIdEnc),
        publicKeyBase64 = decryptField(kdf, row.publicKeyEnc),
        coseAlgo = row.coseAlgo,
        aaguidBase64 = decryptField(kdf, row.aaguidEnc),
        createdAtMs = row.createdAtMs, // real creation time, carried over from the cloud
        // `row` came FROM Supabase, so it is by definition already mirrored — isOnline true.
        isOnline = true,
        discoverable = row.discoverable,
        note = decryptField(kdf, row.noteEnc),
        folderId = row.folderId?.takeIf { it.isNotBlank() },
        updatedAtMs = row.updatedAtMs,
    )

/** Rebuilds an OTP account from its cloud row, shaped as an `otpauth://` URI so it reuses
 * [parseOtpAuthUri] for validation. Returns null when the row has no secret. */
private fun otpAccountFromRow(row: OtpAccountRow, kdf: VaultKdf): OtpAccount? {
    // Blank cloud fields fall back to placeholders so the URI always has a non-empty issuer and
    // label.
    val issuer = decryptField(kdf, row.issuerEnc).ifBlank { "Account" }
    val label = decryptField(kdf, row.labelEnc).ifBlank { "user" }
    val secret = decryptField(kdf, row.secretEnc)
    // An account without a secret cannot produce codes, so the row is dropped rather than rebuilt.
    if (secret.isBlank()) {
        return null
    }
    val trimmedIssuer = issuer.trim()
    val trimmedLabel = label.trim()
    // Zero or negative values fall back to 6 digits and a 30-second period.
    val digits = if (row.digits <= 0) 6 else row.digits
    val period = if (row.periodSeconds <= 0) 30 else row.periodSeconds
    // Each part is URI-encoded, so a ':' inside the issuer or label cannot be mistaken for the
    // issuer:label separator. Every rebuilt account is TOTP.
    val uri = StringBuilder("otpauth://totp/")
        .append(Uri.encode(trimmedIssuer)).append(':').append(Uri.encode(trimmedLabel))
        .append("?secret=").append(Uri.encode(secret))
        .append("&issuer=").append(Uri.encode(trimmedIssuer))
        .append("&digits=").append(digits)
        .append("&period=").append(period)
        .toString()
    return parseOtpAuthUri(uri)
}

// ── facade ─────────────────────────────────────────────────────────────────

/** Pushes the whole local vault and all OTP accounts to the server, one upsert per category. */
private suspend fun pushSnapshot(session: SupabaseSession, kdf: VaultKdf, context: Context) {
    // File loads and network upserts block, so they run on the IO dispatcher.
    withContext(Dispatchers.IO) {
        val s = loadVaultSnapshot(context)
        val otpAccounts = loadOtpAccounts(context)
        // One timestamp is shared by every row built in this push.
        val now = nowMs()
        val token = session.accessToken
        // The upserts run in sequence. If one throws, the categories after it are not pushed.
        supabaseUpsertVaultPasswords(token, s.passwords.map { rowFromPassword(it, session, kdf, now) })
        supabaseUpsertVaultCards(token, s.bankCards.map { rowFromCard(it, session, kdf, now) })
        supabaseUpsertVaultAddresses(token, s.addresses.map { rowFromAddress(it, session, kdf, now) })
        supabaseUpsertVaultPasskeys(token, s.passkeys.map { rowFromPasskey(it, session, kdf, now) })
        supabaseUpsertOtpAccounts(token, otpAccounts.map { account -> rowFromOtp(account, session, kdf, now) })
    }
}

/** Merges local and remote entries by id: the newer `updatedAt` wins, the remote entry wins a tie when
 * [remoteWinsEqual] is set, and otherwise [builder] combines the local and remote entries. */
private fun <T> mergeById(
    localList: List<T>, remoteList: List<T>, idOf: (T) -> String, updatedOf: (T) -> Long,
    remoteWinsEqual: Boolean = true,
    builder: (T, T) -> T = { local, _ -> local },
): List<T> {
    // Insertion order keeps local entries in their original order and appends remote-only ids at
    // the end. If a list repeats an id, the later entry overwrites the earlier one.
    val result = LinkedHashMap<String, T>()
    localList.forEach { result[idOf(it)] = it }
    remoteList.forEach { remoteEntry ->
        val id = idOf(remoteEntry)
        val localEntry = result[id]
        result[id] = when {
            localEntry == null -> remoteEntry
            // A strictly newer remote entry replaces the local one. With local at 200 and remote
            // at 100, [builder] runs instead, and by default it keeps the local entry.
            updatedOf(remoteEntry) > updatedOf(localEntry) -> remoteEntry
            // On a tie with [remoteWinsEqual] false, the entry falls through to [builder] rather
            // than keeping local directly.
            updatedOf(remoteEntry) == updatedOf(localEntry) && remoteWinsEqual -> remoteEntry
            else -> builder(localEntry, remoteEntry)
        }
    }
    return result.values.toList()
}
