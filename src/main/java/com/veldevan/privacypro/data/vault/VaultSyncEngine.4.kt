package com.veldevan.privacypro.data.vault

import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.supabase.OtpAccountRow
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.VaultAddressRow
import com.veldevan.privacypro.data.supabase.VaultCardRow
import com.veldevan.privacypro.data.supabase.VaultFileRow
import com.veldevan.privacypro.data.supabase.VaultFolderRow
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.VaultPasswordRow
import com.veldevan.privacypro.data.supabase.newVaultKdf
import com.veldevan.privacypro.data.supabase.supabaseGetVaultSyncMeta
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultSyncMeta
import com.veldevan.privacypro.data.supabase.vaultDecrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The key check is this string encrypted under the KDF. Changing it makes every stored check
 * mismatch, so ensureKdf throws or reseals.
 */
private const val KEY_CHECK_SENTINEL = "privacypro-vault-key-check-v1"

// Key context resolved by ensureKdf, reused for the rest of the process.
private var cachedVaultKeyContext: VaultKeyContext? = null

private fun decryptFieldWith(
    passphrase: String,
    kdf: VaultKdf,
    encJson: String
): String? {
    // Null on unparseable JSON, a blank "c" ciphertext or "i" IV, or any decryption error. Callers
    // cannot tell these cases apart.
    val obj = runCatching { JSONObject(encJson) }.getOrNull() ?: return null
    val ct = obj.optString("c", "")
    val iv = obj.optString("i", "")
    if (ct.isBlank() || iv.isBlank()) return null
    return runCatching {
        vaultDecrypt(passphrase, kdf, ct, iv)
    }.getOrNull()
}

/**
 * Null when encryption throws. A null check is published as absent and treated as missing on the
 * next resolve.
 */
private fun buildKeyCheck(kdf: VaultKdf): String? =
    runCatching { encryptField(kdf, KEY_CHECK_SENTINEL) }.getOrNull()

private fun keyCheckMatches(
    kdf: VaultKdf,
    keyCheck: String?
): Boolean {
    // A missing or blank check counts as a match. This lets older metadata through, and ensureKdf
    // then writes a check for it.
    if (keyCheck.isNullOrBlank()) return true
    // Any result other than the exact sentinel counts as a mismatch, including a failed
    // decryption.
    return decryptField(kdf, keyCheck) == KEY_CHECK_SENTINEL
}

/**
 * Resolves the vault KDF from the remote sync metadata, creating and publishing a new one when
 * none exists. A key check that does not match either fails or, with [resealOnMismatch],
 * reseals the vault. The result is cached in process memory.
 */
private suspend fun ensureKdf(
    session: SupabaseSession,
    resealOnMismatch: Boolean = false
): VaultKeyContext? = withContext(Dispatchers.IO) {
    // A cached context is returned without reading the remote metadata. The session and
    // resealOnMismatch are ignored until the process restarts.
    cachedVaultKeyContext?.let { return@withContext it }
    // A failed fetch is treated the same as missing metadata, so a fresh KDF is generated and
    // upserted below.
    val existing = runCatching { supabaseGetVaultSyncMeta(session.accessToken) }.getOrNull()
    // A blank salt or an iteration count of zero or less is unusable and gets replaced, not
    // repaired.
    if (existing == null || existing.kdfSalt.isBlank() || existing.kdfIter <= 0) {
        // No usable remote KDF yet: create one and publish it together with a key check.
        val kdf = newVaultKdf()
        supabaseUpsertVaultSyncMeta(session.accessToken, session.userId, kdf.saltB64, kdf.iter, buildKeyCheck(kdf))
        // The check was just published with the new KDF, so there is nothing left to write.
        return@withContext VaultKeyContext(kdf, needsKeyCheckWrite = false)
            .also { cachedVaultKeyContext = it }
    } else {
        val kdf = VaultKdf(existing.kdfSalt, existing.kdfIter)
        if (!keyCheckMatches(kdf, existing.keyCheck)) {
            if (!resealOnMismatch) {
                throw IllegalStateException(
                    "Remote vault is sealed with a different master password"
                )
            }
            // The reseal result is returned as is. This branch does not assign the cache.
            return@withContext resealVault(session)
        }
        val missingCheck = existing.keyCheck.isNullOrBlank()
        if (missingCheck) {
            supabaseUpsertVaultSyncMeta(session.accessToken, session.userId, kdf.saltB64, kdf.iter, buildKeyCheck(kdf))
        }
        // This is true only when the stored check was missing, even though the upsert above has
        // already been attempted.
        return@withContext VaultKeyContext(kdf, needsKeyCheckWrite = missingCheck)
            .also { cachedVaultKeyContext = it }
    }
}

private fun nowMs() = System.currentTimeMillis()

// ══════════════════════════════════════════════════════════════════
//  Row ↔ entry mapping (+ per-field encryption)
//  Text fields go through encryptField / decryptField; IDs, timestamps
//  and plain metadata (last4, brand, mime type, color, ...) stay plaintext.
// ══════════════════════════════════════════════════════════════════
private fun rowFromPassword(
    e: VaultPasswordEntry, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false
) = VaultPasswordRow(
    userId = session.userId, localId = e.id, folderId = e.folderId,
    titleEnc    = encryptField(kdf, e.title),
    usernameEnc = encryptField(kdf, e.username),
    passwordEnc = encryptField(kdf, e.password),
    websiteEnc  = encryptField(kdf, e.website),
    createdAtMs = rowTimestamp(e.updatedAtMs, now), updatedAtMs = rowTimestamp(e.updatedAtMs, now),
    version = version, deleted = deleted
)

/**
 * A blank folderId becomes null, so "" and null both mean no folder locally. The same holds for
 * the other mappers.
 */
private fun rowToPassword(r: VaultPasswordRow, kdf: VaultKdf) = VaultPasswordEntry(
    id = r.localId,
    title    = decryptField(kdf, r.titleEnc),
    username = decryptField(kdf, r.usernameEnc),
    password = decryptField(kdf, r.passwordEnc),
    website  = decryptField(kdf, r.websiteEnc),
    folderId = r.folderId?.takeIf { it.isNotBlank() },
    updatedAtMs = r.updatedAtMs
)

/**
 * A blank brand is stored as "OTHER". last4 and binPrefix are stored in plaintext beside the
 * encrypted number.
 */
private fun rowFromCard(
    e: VaultBankCardEntry, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false
) = VaultCardRow(
    userId = session.userId, localId = e.id, folderId = e.folderId,
    labelEnc      = encryptField(kdf, e.label),
    holderNameEnc = encryptField(kdf, e.holderName),
    last4         = e.last4,
    expiryEnc     = encryptField(kdf, e.expiry),
    brand         = e.brand.ifBlank { "OTHER" },
    binPrefix     = e.binPrefix,
    numberEnc     = encryptField(kdf, e.number),
    cvvEnc        = encryptField(kdf, e.cvv),
    createdAtMs = rowTimestamp(e.updatedAtMs, now), updatedAtMs = rowTimestamp(e.updatedAtMs, now),
    version = version, deleted = deleted
)

/**
 * A null last4 maps to an empty string, and a blank brand reads back as "OTHER".
 */
private fun rowToCard(r: VaultCardRow, kdf: VaultKdf) = VaultBankCardEntry(
    id         = r.localId,
    label      = decryptField(kdf, r.labelEnc),
    holderName = decryptField(kdf, r.holderNameEnc),
    last4      = r.last4 ?: "",
    expiry     = decryptField(kdf, r.expiryEnc),
    brand      = r.brand.ifBlank { "OTHER" },
    binPrefix  = r.binPrefix,
    number     = decryptField(kdf, r.numberEnc),
    cvv        = decryptField(kdf, r.cvvEnc),
    folderId   = r.folderId?.takeIf { it.isNotBlank() },
    updatedAtMs = r.updatedAtMs
)

private fun rowFromAddress(
    e: VaultAddressEntry, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false
) = VaultAddressRow(
    userId = session.userId, localId = e.id, folderId = e.folderId,
    labelEnc     = encryptField(kdf, e.label),
    recipientEnc = encryptField(kdf, e.recipient),
    street1Enc   = encryptField(kdf, e.street1),
    street2Enc   = encryptField(kdf, e.street2),
    cityEnc      = encryptField(kdf, e.city),
    stateEnc     = encryptField(kdf, e.state),
    postalEnc    = encryptField(kdf, e.postal),
    countryEnc   = encryptField(kdf, e.country),
    createdAtMs = rowTimestamp(e.updatedAtMs, now), updatedAtMs = rowTimestamp(e.updatedAtMs, now),
    version = version, deleted = deleted
)

private fun rowToAddress(r: VaultAddressRow, kdf: VaultKdf) = VaultAddressEntry(
    id        = r.localId,
    label     = decryptField(kdf, r.labelEnc),
    recipient = decryptField(kdf, r.recipientEnc),
    street1   = decryptField(kdf, r.street1Enc),
    street2   = decryptField(kdf, r.street2Enc),
    city      = decryptField(kdf, r.cityEnc),
    state     = decryptField(kdf, r.stateEnc),
    postal    = decryptField(kdf, r.postalEnc),
    country   = decryptField(kdf, r.countryEnc),
    folderId  = r.folderId?.takeIf { it.isNotBlank() },
    updatedAtMs = r.updatedAtMs
)

private fun rowFromFile(
    e: VaultFileEntry, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false
) = VaultFileRow(
    userId = session.userId, localId = e.id, folderId = e.folderId,
    labelEnc      = encryptField(kdf, e.label),
    filenameEnc   = encryptField(kdf, e.filename),
    contentUriEnc = encryptField(kdf, e.contentUri),
    mimeType      = e.mimeType,
    sizeBytes     = e.sizeBytes,
    encrypted     = e.encrypted,
    noteEnc       = encryptField(kdf, e.note),
    createdAtMs = rowTimestamp(e.updatedAtMs, now), updatedAtMs = rowTimestamp(e.updatedAtMs, now),
    version = version, deleted = deleted
)

private fun rowToFile(r: VaultFileRow, kdf: VaultKdf) = VaultFileEntry(
    id          = r.localId,
    label       = decryptField(kdf, r.labelEnc),
    filename    = decryptField(kdf, r.filenameEnc),
    contentUri  = decryptField(kdf, r.contentUriEnc),
    mimeType    = r.mimeType,
    sizeBytes   = r.sizeBytes,
    encrypted   = r.encrypted,
    note        = decryptField(kdf, r.noteEnc),
    folderId    = r.folderId?.takeIf { it.isNotBlank() },
    updatedAtMs = r.updatedAtMs
)

private fun rowFromFolder(
    e: VaultFolderEntry, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false
) = VaultFolderRow(
    userId = session.userId, localId = e.id,
    nameEnc     = encryptField(kdf, e.name),
    color       = e.color,
    createdAtMs = rowTimestamp(e.updatedAtMs, now), updatedAtMs = rowTimestamp(e.updatedAtMs, now),
    version = version, deleted = deleted
)

/**
 * Folders carry no parent folderId, and color stays plaintext.
 */
private fun rowToFolder(r: VaultFolderRow, kdf: VaultKdf) = VaultFolderEntry(
    id   = r.localId,
    name = decryptField(kdf, r.nameEnc),
    color = r.color,
    updatedAtMs = r.updatedAtMs
)

/**
 * Both timestamps come from now, not from the account, because OtpAccount has no updatedAtMs here.
 * Digits and period stay in plaintext.
 */
private fun rowFromOtp(
    a: OtpAccount, session: SupabaseSession, kdf: VaultKdf, now: Long,
    version: Int = 1, deleted: Boolean = false
) = OtpAccountRow(
    userId = session.userId, localId = a.id,
    issuerEnc     = encryptField(kdf, a.issuer),
    labelEnc      = encryptField(kdf, a.label),
    secretEnc     = encryptField(kdf, a.secretBase32),
    digits        = a.digits, periodSeconds = a.periodSeconds,
    createdAtMs = now, updatedAtMs = now,
    version = version, deleted = deleted
)
