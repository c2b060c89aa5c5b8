package com.veldevan.privacypro.data.vault

import android.content.Context
import android.net.Uri
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.otp.loadOtpAccounts
import com.veldevan.privacypro.data.otp.parseOtpAuthUri
import com.veldevan.privacypro.data.otp.saveOtpAccounts
import com.veldevan.privacypro.data.supabase.OtpAccountRow
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.VaultAddressRow
import com.veldevan.privacypro.data.supabase.VaultCardRow
import com.veldevan.privacypro.data.supabase.VaultFileRow
import com.veldevan.privacypro.data.supabase.VaultFolderRow
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.VaultPasskeyRow
import com.veldevan.privacypro.data.supabase.VaultPasswordRow
import com.veldevan.privacypro.data.supabase.newVaultKdf
import com.veldevan.privacypro.data.supabase.supabaseClearVaultPinWrap
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseGetVaultSyncMeta
import com.veldevan.privacypro.data.supabase.supabaseListOtpAccounts
import com.veldevan.privacypro.data.supabase.supabaseListVaultAddresses
import com.veldevan.privacypro.data.supabase.supabaseListVaultCards
import com.veldevan.privacypro.data.supabase.supabaseListVaultPasskeys
import com.veldevan.privacypro.data.supabase.supabaseListVaultPasswords
import com.veldevan.privacypro.data.supabase.supabaseUpsertOtpAccounts
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultAddresses
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultCards
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPasskeys
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPasswords
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPinWrap
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultSyncMeta
import com.veldevan.privacypro.data.supabase.vaultDecrypt
import com.veldevan.privacypro.data.supabase.vaultEncrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every device compares against this exact text, so changing it makes existing server key-checks
 * fail to verify. The key check is this string encrypted under the KDF. Changing it makes every
 * stored check mismatch, so ensureKdf throws or reseals.
 */
private const val KEY_CHECK_PLAINTEXT = "privacypro-vault-key-check-v1"
private const val PIN_WRAP_ITER = 200_000

// Key context resolved by ensureKdf, reused for the rest of the process. Internal because
// VaultKeyCache.unlock discards it.
@Volatile
internal var cachedVaultKeyContext: VaultKeyContext? = null

fun clearVaultSyncKdfCache() {
    cachedVaultKeyContext = null
    VaultKeyCache.lock()
    VaultGateSession.reset()
}

fun vaultSyncUnlock(context: Context, password: String, remember: Boolean = true) {
    VaultKeyCache.unlock(password)
    // With remember = false the password stays in memory only.
    if (remember) saveVaultSyncSecret(context, password)
}

fun vaultSyncRestoreKey(context: Context): Boolean {
    if (VaultKeyCache.isUnlocked()) return true
    // Returns true as soon as a saved secret is loaded. The secret is not checked against the
    // vault here.
    val saved = loadVaultSyncSecret(context) ?: return false
    VaultKeyCache.unlock(saved)
    return true
}

private fun shortcutModeTag(mode: VaultCloudShortcutMode): String = when (mode) {
    VaultCloudShortcutMode.Pin -> "pin"
    VaultCloudShortcutMode.Pattern -> "pattern"
}

// A missing or unparsable mode field falls back to PIN.
private fun shortcutModeFromEnvelope(envelope: String?): VaultCloudShortcutMode? {
    if (envelope.isNullOrBlank()) return null
    val mode = runCatching { JSONObject(envelope).optString("mode", "pin") }.getOrDefault("pin")
    return when (mode.trim().lowercase()) {
        "pattern" -> VaultCloudShortcutMode.Pattern
        else -> VaultCloudShortcutMode.Pin
    }
}

private suspend fun vaultSyncPublishShortcutWrap(
    context: Context,
    secret: String,
    masterPassword: String,
    mode: VaultCloudShortcutMode,
): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // runCatching is inline, so this labeled return leaves the withContext block directly with
        // false instead of going through getOrDefault.
        val session = supabaseGetValidSession(context) ?: return@withContext false
        VaultKeyCache.unlock(masterPassword)
        ensureKdf(session)
        // A fresh random salt is drawn on every publish. It is uploaded next to the envelope with
        // a fixed 200,000 iterations, so each wrap derives its own key.
        val shortcutWrapKdf = VaultKdf(saltB64 = newVaultKdf().saltB64, iter = PIN_WRAP_ITER)
        val encryptedSecret = vaultEncrypt(
            secret.trim(),
            shortcutWrapKdf,
            masterPassword,
        )
        // The "mode" field is what shortcutModeFromEnvelope reads back to tell a PIN wrap from a
        // pattern wrap.
        val shortcutEnvelope = JSONObject()
            .put("c", encryptedSecret.ciphertextB64)
            .put("i", encryptedSecret.ivB64)
            .put("mode", shortcutModeTag(mode))
            .toString()
        supabaseUpsertVaultPinWrap(
            session.accessToken,
            session.userId,
            shortcutWrapKdf.saltB64,
            shortcutWrapKdf.iter,
            shortcutEnvelope,
        )
        true
    }.getOrDefault(false)
}

suspend fun vaultSyncPublishPinWrap(
    context: Context,
    pin: String,
    masterPassword: String,
): Boolean = vaultSyncPublishShortcutWrap(context, pin, masterPassword, VaultCloudShortcutMode.Pin)

suspend fun vaultSyncPublishPatternWrap(
    context: Context,
    pattern: String,
    masterPassword: String,
): Boolean = vaultSyncPublishShortcutWrap(context, pattern, masterPassword, VaultCloudShortcutMode.Pattern)

suspend fun vaultSyncEnsurePinWrap(context: Context, pin: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // Prefers the in-memory password, then the saved one. If neither exists it returns false
        // before any network call.
        val masterPassword = VaultKeyCache.password() ?: loadVaultSyncSecret(context) ?: return@withContext false
        val session = supabaseGetValidSession(context) ?: return@withContext false
        val metadata = runCatching { supabaseGetVaultSyncMeta(session.accessToken) }.getOrNull()
        // Only an existing PIN envelope skips the upload. A pattern envelope, no envelope, or a
        // failed metadata fetch (null) all lead to republishing.
        if (shortcutModeFromEnvelope(metadata?.pinWrappedKey) == VaultCloudShortcutMode.Pin) return@withContext true
        vaultSyncPublishPinWrap(context, pin, masterPassword)
    }.getOrDefault(false)
}

suspend fun vaultSyncRestoreFromPin(context: Context, pin: String): Boolean =
    vaultSyncRestoreFromShortcut(context, pin, VaultCloudShortcutMode.Pin, true)

suspend fun vaultSyncRestoreFromPattern(context: Context, pattern: String): Boolean =
    vaultSyncRestoreFromShortcut(context, pattern, VaultCloudShortcutMode.Pattern, false)

/**
 * Unlock the in-memory vault key using the protected shortcut, and persist the local
 * opener if the user asks to enable one on this device.
 */
private suspend fun vaultSyncRestoreFromShortcut(
    context: Context,
    secret: String,
    expectedMode: VaultCloudShortcutMode,
    remember: Boolean,
): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val session = supabaseGetValidSession(context) ?: return@runCatching false
        val meta = supabaseGetVaultSyncMeta(session.accessToken) ?: return@runCatching false
        val salt = meta.pinWrapSalt
        val iter = meta.pinWrapIter
        if (salt == null || iter <= 0) return@runCatching false
        val wrappedKey = meta.pinWrappedKey
        if (wrappedKey == null) return@runCatching false
        // A wrapped key created in a different shortcut mode is rejected here, before any
        // decryption is tried.
        if (shortcutModeFromEnvelope(wrappedKey) != expectedMode) return@runCatching false
        val env = JSONObject(wrappedKey)
        val c = env.optString("c", "")
        val i = env.optString("i", "")
        if (c.isBlank() || i.isBlank()) return@runCatching false
        // The secret is trimmed, so surrounding whitespace never changes the derived key.
        val key = vaultDecrypt(secret.trim(), VaultKdf(salt, iter), c, i)
        if (key.isBlank()) return@runCatching false
        VaultKeyCache.unlock(key)
        // What gets stored is the unlocked vault key, not the shortcut secret. Declining to
        // remember also wipes any opener saved earlier.
        if (remember) saveVaultSyncSecret(context, key) else clearVaultSyncSecret(context)
        true
    }.getOrDefault(false)
}

suspend fun vaultSyncCloudBackup(context: Context): VaultCloudBackup? = withContext(Dispatchers.IO) {
    runCatching {
        val session = supabaseGetValidSession(context) ?: return@runCatching null
        // A failed metadata read is treated the same as no metadata.
        val meta = runCatching { supabaseGetVaultSyncMeta(session.accessToken) }.getOrNull()
            ?: return@runCatching null
        // A backup exists only with a salt, a positive iteration count and a key check. The
        // shortcut wrap is optional.
        if (meta.kdfSalt.isBlank() || meta.kdfIter <= 0 || meta.keyCheck.isNullOrBlank()) return@runCatching null
        VaultCloudBackup(shortcutMode = shortcutModeFromEnvelope(meta.pinWrappedKey))
    }.getOrNull()
}

// Succeeds when the wrapped key is gone afterwards, or when the metadata can't be read back.
suspend fun vaultSyncClearShortcutWrap(context: Context): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val session = supabaseGetValidSession(context) ?: return@runCatching false
        supabaseClearVaultPinWrap(session.accessToken, session.userId)
        val after = runCatching { supabaseGetVaultSyncMeta(session.accessToken) }.getOrNull()
        after == null || after.pinWrappedKey == null
    }.getOrDefault(false)
}

/**
 * Adopts an existing account's master password on this device. Verifies it against the server
 * key-check before trusting it; on success unlocks the key cache and persists the password locally.
 */
suspend fun vaultSyncAdoptMasterPassword(context: Context, password: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val session = supabaseGetValidSession(context) ?: return@runCatching false
        val meta = runCatching { supabaseGetVaultSyncMeta(session.accessToken) }.getOrNull()
            ?: return@runCatching false
        if (meta.kdfSalt.isBlank() || meta.kdfIter <= 0 || meta.keyCheck == null) {
            return@runCatching false
        }
        val kdf = VaultKdf(meta.kdfSalt, meta.kdfIter)
        val check = decryptFieldWith(password, kdf, meta.keyCheck)
        // Only an exact key-check match is trusted; the password is cached and saved locally only
        // after this.
        if (check != KEY_CHECK_PLAINTEXT) return@runCatching false
        VaultKeyCache.unlock(password)
        saveVaultSyncSecret(context, password)
        true
    }.getOrElse { false }
}

/**
 * Converge (or rotate) the vault key to [newPassword].
 *
 *  • If the server's key check verifies with [newPassword], adopt it (reusing an existing account's
 *    key across devices).
 *  • Otherwise reseal the vault under a fresh key and store its key-check.
 *
 * Returns false when there is no session, no usable server vault metadata, or on any error.
 */
suspend fun vaultSyncRotateKey(context: Context, newPassword: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // The cache is unlocked before any server call, so a reseal below encrypts under
        // newPassword. It stays unlocked even when this returns false.
        VaultKeyCache.unlock(newPassword)
        val session = supabaseGetValidSession(context) ?: return@runCatching false
        val meta = runCatching { supabaseGetVaultSyncMeta(session.accessToken) }.getOrNull()
        // Missing or unusable metadata returns false without resealing, so this function never
        // creates server metadata from nothing.
        if (meta != null && meta.kdfSalt.isNotBlank() && meta.kdfIter > 0) {
            val existingKdf = VaultKdf(meta.kdfSalt, meta.kdfIter)
            val keyCheck = meta.keyCheck
            // A blank key check, or one that does not decrypt to KEY_CHECK_PLAINTEXT, leads to a
            // reseal with a fresh salt and iteration count. A matching one keeps the server's KDF.
            if (!keyCheck.isNullOrBlank() && decryptFieldWith(newPassword, existingKdf, keyCheck) == KEY_CHECK_PLAINTEXT) {
                cachedVaultKeyContext = VaultKeyContext(existingKdf, pushOnly = false)
            } else {
                resealVault(session)
            }
            true
        } else {
            false
        }
    }.getOrElse { false }
}

/** Starts a fresh vault key, stores its key-check on the server and clears the PIN wrap. */
private suspend fun resealVault(
    session: SupabaseSession
): VaultKeyContext {
    val kdf = newVaultKdf()
    val keyCheck = buildKeyCheck(kdf)
    supabaseUpsertVaultSyncMeta(session.accessToken, session.userId, kdf.saltB64, kdf.iter, keyCheck)
    // Clearing the PIN wrap is best-effort; its failure leaves the new key-check already stored
    // and still counts as success. The remote rows are sealed under the old key, so the next full
    // sync pushes the local vault instead of pulling them.
    runCatching { supabaseClearVaultPinWrap(session.accessToken, session.userId) }
    val ctx = VaultKeyContext(kdf, pushOnly = true)
    cachedVaultKeyContext = ctx
    return ctx
}

// ── field encryption ──────────────────────────────────

private fun vaultPassphrase(): String =
    VaultKeyCache.password() ?: error("Vault is locked — unlock with the master password to sync")

private fun encryptField(kdf: VaultKdf, plaintext: String?): String? {
    val plain = plaintext ?: ""
    // Null and empty both store null, which decryptField reads back as "".
    if (plain.isEmpty()) return null
    val blob = vaultEncrypt(vaultPassphrase(), kdf, plain)
    return JSONObject()
        .put("c", blob.ciphertextB64)
        .put("i", blob.ivB64)
        .toString()
}

/**
 * Malformed JSON, a missing part or a failed decrypt all yield "", the same as an empty field.
 */
private fun decryptField(kdf: VaultKdf, encJson: String?): String {
    if (encJson.isNullOrBlank()) return ""
    val obj = runCatching { JSONObject(encJson) }.getOrNull() ?: return ""
    val c = obj.optString("c", "")
    val i = obj.optString("i", "")
    if (c.isBlank() || i.isBlank()) return ""
    return runCatching { vaultDecrypt(vaultPassphrase(), kdf, c, i) }.getOrNull() ?: ""
}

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
    runCatching { encryptField(kdf, KEY_CHECK_PLAINTEXT) }.getOrNull()

private fun keyCheckMatches(
    kdf: VaultKdf,
    keyCheck: String?
): Boolean {
    // A missing or blank check counts as a match. This lets older metadata through, and ensureKdf
    // then writes a check for it.
    if (keyCheck.isNullOrBlank()) return true
    // Any result other than the exact sentinel counts as a mismatch, including a failed
    // decryption.
    return decryptField(kdf, keyCheck) == KEY_CHECK_PLAINTEXT
}

// One resolve at a time: an item push and a full sync started together on an account without
// metadata would each publish their own fresh KDF, and items sealed under the losing one could
// no longer be read. The second caller waits and takes the cached context.
private val ensureKdfLock = Mutex()

/**
 * Resolves the vault KDF from the remote sync metadata, creating and publishing a new one when
 * none exists. A key check that does not match either fails or, with [resealOnMismatch],
 * reseals the vault. The result is cached in process memory.
 */
private suspend fun ensureKdf(
    session: SupabaseSession,
    resealOnMismatch: Boolean = false
): VaultKeyContext = ensureKdfLock.withLock { withContext(Dispatchers.IO) {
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
            // The reseal result is returned as is; resealVault caches it itself.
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
} }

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
        // `row` came FROM Supabase, so it is by definition already mirrored — synced true.
        synced = true,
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

// Fetches the remote rows, drops the deleted ones, converts them to local entries,
// merges them with the stored vault snapshot and OTP accounts, saves the result,
// and reports the counts.
private suspend fun pullAndMerge(
    session: SupabaseSession,
    kdf: VaultKdf,
    context: Context,
): SyncResult = withContext(Dispatchers.IO) {

    // ── 1. Fetch every row from Supabase ──────────────────────────────
    val token = session.accessToken

    val pwRows   = supabaseListVaultPasswords(token).filter { !it.deleted }
    val cardRows = supabaseListVaultCards(token).filter { !it.deleted }
    val addrRows = supabaseListVaultAddresses(token).filter { !it.deleted }
    // Files and folders are never fetched, so these lists are always empty.
    val fileRows = emptyList<VaultFileRow>()
    val folderRows: List<VaultFolderRow> = emptyList()
    val pkRows   = supabaseListVaultPasskeys(token).filter { !it.deleted }
    val otpRows  = supabaseListOtpAccounts(token).filter { !it.deleted }

    // ── 2. Decode the remote rows into local entries ──
    val remotePw    = pwRows.mapNotNull   { try { rowToPassword(it, kdf) }   catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteCards = cardRows.mapNotNull { try { rowToCard(it, kdf) }       catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteAddrs = addrRows.mapNotNull { try { rowToAddress(it, kdf) }    catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteFiles = fileRows.mapNotNull { try { rowToFile(it, kdf) }       catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remoteFolders = folderRows.mapNotNull { try { rowToFolder(it, kdf) } catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val remotePks   = pkRows.mapNotNull   { try { rowToPasskey(it, kdf) }    catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }
    val localOtpAccounts = loadOtpAccounts(context)
    val remoteOtp   = otpRows.mapNotNull  { try { otpAccountFromRow(it, kdf) } catch (e: Throwable) { null } }.filter { it.id.isNotBlank() }

    val before = loadVaultSnapshot(context)
    val beforePw    = before.passwords.size
    val beforeCards = before.bankCards.size
    val beforeAddrs = before.addresses.size
    val beforeFiles = before.files.size
    val beforeFolders = before.folders.size
    val beforePks   = before.passkeys.size
    val beforeOtp   = localOtpAccounts.size

    val mergedPw    = mergeById(before.passwords, remotePw, { it.id }, { it.updatedAtMs })
    val mergedCards = mergeById(before.bankCards, remoteCards, { it.id }, { it.updatedAtMs })
    val mergedAddrs = mergeById(before.addresses, remoteAddrs, { it.id }, { it.updatedAtMs })
    val mergedFiles: List<VaultFileEntry> = emptyList()
    val mergedFolders: List<VaultFolderEntry> = emptyList()
    val mergedPks   = mergeById(before.passkeys, remotePks, { it.id }, { it.updatedAtMs })

    val merged = VaultSnapshot(
        passwords = mergedPw,
        bankCards = mergedCards,
        addresses = mergedAddrs,
        files = mergedFiles,
        folders = mergedFolders,
        passkeys = mergedPks,
    )
    // The vault snapshot is written before the OTP list, so it stays saved even if building or
    // saving the OTP URIs throws.
    saveVaultSnapshot(context, merged)

    val mergedOtpAccounts = buildMap<String, OtpAccount> {
        for (account in localOtpAccounts) put(account.id, account)
        // Local accounts go in first, and putIfAbsent never overwrites them, so on a shared id the
        // local account wins. Remote accounts are added only for ids not seen locally.
        for (account in remoteOtp) putIfAbsent(account.id, account)
    }.values.toList()
    val mergedOtpUris = mergedOtpAccounts
        .map { otp ->
            val secret = otp.secretBase32
            // An account with a blank secret gets no URI and is not saved, but it still counts in
            // mergedOtpAccounts.size below.
            if (secret.isBlank()) return@map null
            val issuer = otp.issuer.ifBlank { "Account" }
            val label = otp.label.ifBlank { "user" }
            buildString {
                append("otpauth://totp/")
                // Uri.encode also escapes ':', so a colon inside the issuer or label cannot be
                // confused with the separator; "A:B" becomes "A%3AB".
                append(Uri.encode(issuer))
                append(':')
                append(Uri.encode(label))
                append("?secret=")
                append(Uri.encode(secret))
                append("&issuer=")
                append(Uri.encode(issuer))
                append("&digits=")
                append(otp.digits)
                append("&period=")
                append(otp.periodSeconds)
            }
        }
        .filterNotNull()
        .distinct()
    saveOtpAccounts(context, mergedOtpUris)

    // This is the net growth in total entries; for example, 10 before and 13 after gives 3. A
    // shrink is clamped to 0 below.
    val added = (merged.passwords.size +
        merged.bankCards.size +
        merged.addresses.size +
        merged.files.size +
        merged.folders.size +
        merged.passkeys.size +
        mergedOtpAccounts.size) -
        (beforePw + beforeCards + beforeAddrs + beforeFiles + beforeFolders + beforePks + beforeOtp)

    // Every decoded remote entry is counted, including ones whose id already existed locally.
    val updated = remotePw.size + remoteCards.size + remoteAddrs.size + remoteFiles.size +
        remoteFolders.size + remotePks.size + remoteOtp.size

    SyncResult(added.coerceAtLeast(0), updated.coerceAtLeast(0), 0)
}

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

/**
 * A zero or negative time counts as unset, so 0 gives now.
 */
private fun rowTimestamp(entryUpdatedAtMs: Long, now: Long): Long = if (entryUpdatedAtMs > 0L) entryUpdatedAtMs else now
