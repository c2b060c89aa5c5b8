package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.VaultKdf
import com.veldevan.privacypro.data.supabase.supabaseClearVaultPinWrap
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseGetVaultSyncMeta
import com.veldevan.privacypro.data.supabase.vaultDecrypt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
