package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.newVaultKdf
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseGetVaultSyncMeta
import com.veldevan.privacypro.data.supabase.supabaseUpsertVaultPinWrap
import com.veldevan.privacypro.data.supabase.vaultEncrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val KEY_CHECK_PLAINTEXT = "privacypro-vault-key-check-v1"
private const val PIN_WRAP_ITER = 200_000

private var cachedVaultKeyContext: VaultKeyContext? = null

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
