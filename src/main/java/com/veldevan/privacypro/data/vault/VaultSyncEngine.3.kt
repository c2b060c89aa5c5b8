package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.newVaultKdf
import com.veldevan.privacypro.data.supabase.supabaseClearVaultPinWrap
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseGetVaultSyncMeta
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultSyncMeta
import com.veldevan.privacypro.data.supabase.vaultDecrypt
import com.veldevan.privacypro.data.supabase.vaultEncrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every device compares against this exact text, so changing it makes existing server key-checks
 * fail to verify.
 */
private const val KEY_CHECK_PLAIN = "privacypro-vault-key-check-v1"

private var cachedVaultKeyContext: VaultKeyContext? = null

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
        val check = decryptFieldWith(password, kdf, meta.keyCheck!!)
        // Only an exact key-check match is trusted; the password is cached and saved locally only
        // after this.
        if (check != KEY_CHECK_PLAIN) return@runCatching false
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
            // A blank key check, or one that does not decrypt to KEY_CHECK_PLAIN, leads to a
            // reseal with a fresh salt and iteration count. A matching one keeps the server's KDF.
            if (!keyCheck.isNullOrBlank() && decryptFieldWith(newPassword, existingKdf, keyCheck) == KEY_CHECK_PLAIN) {
                cachedVaultKeyContext = VaultKeyContext(existingKdf, rotated = false)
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
    // and still counts as success.
    runCatching { supabaseClearVaultPinWrap(session.accessToken, session.userId) }
    val ctx = VaultKeyContext(kdf, rotated = true)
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
