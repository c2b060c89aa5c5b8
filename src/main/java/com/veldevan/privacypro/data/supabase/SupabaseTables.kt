package com.veldevan.privacypro.data.supabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account's vault key metadata: the KDF the vault is sealed with, its key check, and the
 * optional PIN/pattern wrap of the master password. Blank or zero fields mean "not set".
 */
data class VaultSyncMeta(
    val kdfSalt: String,
    val kdfIter: Int,
    val keyCheck: String?,
    val pinWrapSalt: String?,
    val pinWrapIter: Int,
    val pinWrappedKey: String?,
)

// PostgREST caps one answer (1000 rows by default), so lists are read page by page.
private const val PAGE_SIZE = 1000

// Keeps one upsert request a sensible size when a whole vault is pushed at once.
private const val UPSERT_CHUNK = 500

// The row's own key plus user_id: rows are unique per user, and the backend scopes every read
// and write to the token's user.
private const val ITEM_KEYS = "user_id,local_id"

/**
 * Every row of [table] the token's user can see, deleted ones included (the sync needs the
 * tombstones).
 */
private fun listRows(accessToken: String, table: String): List<JSONObject> {
    val rows = mutableListOf<JSONObject>()
    var offset = 0
    while (true) {
        val payload = supabaseRequest(
            "GET",
            "/rest/v1/$table?select=*&order=local_id.asc&limit=$PAGE_SIZE&offset=$offset",
            bearer = accessToken,
        )
        val page = supabaseJsonArray(payload)
        for (i in 0 until page.length()) page.optJSONObject(i)?.let { rows += it }
        if (page.length() < PAGE_SIZE) return rows
        offset += PAGE_SIZE
    }
}

/** Inserts or updates [rows] by [onConflict]; only the columns sent are changed on an update. */
private fun upsertRows(accessToken: String, table: String, onConflict: String, rows: List<JSONObject>) {
    // Nothing to send is not an error: a full push sends every category, empty ones too.
    rows.chunked(UPSERT_CHUNK).forEach { chunk ->
        supabaseRequest(
            "POST",
            "/rest/v1/$table?on_conflict=$onConflict",
            bearer = accessToken,
            body = JSONArray(chunk),
            headers = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"),
        )
    }
}

// JSONObject.put(key, null) drops the key, but a bulk upsert needs every row to carry the same
// columns, so a missing value is sent as an explicit JSON null.
private fun JSONObject.putOrNull(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)

// ── vault sync metadata ──────────────────────────────────────────────

/** The vault key metadata of the token's user, or null when the account has none yet. */
suspend fun supabaseGetVaultSyncMeta(accessToken: String): VaultSyncMeta? = withContext(Dispatchers.IO) {
    val rows = supabaseJsonArray(supabaseRequest("GET", "/rest/v1/vault_sync_meta?select=*", bearer = accessToken))
    val row = rows.optJSONObject(0) ?: return@withContext null
    VaultSyncMeta(
        kdfSalt = row.stringOrNull("kdf_salt").orEmpty(),
        kdfIter = row.optInt("kdf_iter", 0),
        keyCheck = row.stringOrNull("key_check"),
        pinWrapSalt = row.stringOrNull("pin_wrap_salt"),
        pinWrapIter = row.optInt("pin_wrap_iter", 0),
        pinWrappedKey = row.stringOrNull("pin_wrapped_key"),
    )
}

/** Records the KDF and key check the vault is sealed with; the PIN wrap columns are left as they are. */
suspend fun supabaseUpsertVaultSyncMeta(
    accessToken: String,
    userId: String,
    kdfSaltB64: String,
    kdfIter: Int,
    keyCheck: String?,
) {
    withContext(Dispatchers.IO) {
        val row = JSONObject()
            .put("user_id", userId)
            .put("kdf_salt", kdfSaltB64)
            .put("kdf_iter", kdfIter)
            .putOrNull("key_check", keyCheck)
        upsertRows(accessToken, "vault_sync_meta", "user_id", listOf(row))
    }
}

/** Stores the master password wrapped under a PIN or pattern, with that wrap's own KDF. */
suspend fun supabaseUpsertVaultPinWrap(
    accessToken: String,
    userId: String,
    saltB64: String,
    iter: Int,
    wrappedKeyEnvelope: String,
) {
    withContext(Dispatchers.IO) {
        val row = JSONObject()
            .put("user_id", userId)
            .put("pin_wrap_salt", saltB64)
            .put("pin_wrap_iter", iter)
            .put("pin_wrapped_key", wrappedKeyEnvelope)
        upsertRows(accessToken, "vault_sync_meta", "user_id", listOf(row))
    }
}

/** Removes the PIN/pattern wrap; an account without metadata has nothing to clear. */
suspend fun supabaseClearVaultPinWrap(accessToken: String, userId: String) {
    withContext(Dispatchers.IO) {
        // HttpURLConnection cannot send PATCH, so the clear is an upsert of empty wrap columns,
        // made only when the row exists so that clearing never creates metadata.
        if (supabaseGetVaultSyncMeta(accessToken) == null) return@withContext
        val row = JSONObject()
            .put("user_id", userId)
            .put("pin_wrap_salt", JSONObject.NULL)
            .put("pin_wrap_iter", 0)
            .put("pin_wrapped_key", JSONObject.NULL)
        upsertRows(accessToken, "vault_sync_meta", "user_id", listOf(row))
    }
}

// ── vault items ──────────────────────────────────────────────────────

/** Every password row of the token's user. */
suspend fun supabaseListVaultPasswords(accessToken: String): List<VaultPasswordRow> = withContext(Dispatchers.IO) {
    listRows(accessToken, "vault_passwords").map { r ->
        VaultPasswordRow(
            userId = r.optString("user_id"), localId = r.optString("local_id"), folderId = r.stringOrNull("folder_id"),
            titleEnc = r.stringOrNull("title_enc"), usernameEnc = r.stringOrNull("username_enc"),
            passwordEnc = r.stringOrNull("password_enc"), websiteEnc = r.stringOrNull("website_enc"),
            createdAtMs = r.optLong("created_at_ms"), updatedAtMs = r.optLong("updated_at_ms"),
            version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
        )
    }
}

/** Inserts or updates password rows by (user_id, local_id). */
suspend fun supabaseUpsertVaultPasswords(accessToken: String, rows: List<VaultPasswordRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "vault_passwords", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId).putOrNull("folder_id", r.folderId)
                .putOrNull("title_enc", r.titleEnc).putOrNull("username_enc", r.usernameEnc)
                .putOrNull("password_enc", r.passwordEnc).putOrNull("website_enc", r.websiteEnc)
                .put("created_at_ms", r.createdAtMs).put("updated_at_ms", r.updatedAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}

/** Every bank card row of the token's user. */
suspend fun supabaseListVaultCards(accessToken: String): List<VaultCardRow> = withContext(Dispatchers.IO) {
    listRows(accessToken, "vault_cards").map { r ->
        VaultCardRow(
            userId = r.optString("user_id"), localId = r.optString("local_id"), folderId = r.stringOrNull("folder_id"),
            labelEnc = r.stringOrNull("label_enc"), holderNameEnc = r.stringOrNull("holder_name_enc"),
            last4 = r.stringOrNull("last4"), expiryEnc = r.stringOrNull("expiry_enc"),
            brand = r.stringOrNull("brand").orEmpty(), binPrefix = r.stringOrNull("bin_prefix").orEmpty(),
            numberEnc = r.stringOrNull("number_enc"), cvvEnc = r.stringOrNull("cvv_enc"),
            createdAtMs = r.optLong("created_at_ms"), updatedAtMs = r.optLong("updated_at_ms"),
            version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
        )
    }
}

/** Inserts or updates bank card rows by (user_id, local_id). */
suspend fun supabaseUpsertVaultCards(accessToken: String, rows: List<VaultCardRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "vault_cards", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId).putOrNull("folder_id", r.folderId)
                .putOrNull("label_enc", r.labelEnc).putOrNull("holder_name_enc", r.holderNameEnc)
                .putOrNull("last4", r.last4).putOrNull("expiry_enc", r.expiryEnc)
                .put("brand", r.brand).put("bin_prefix", r.binPrefix)
                .putOrNull("number_enc", r.numberEnc).putOrNull("cvv_enc", r.cvvEnc)
                .put("created_at_ms", r.createdAtMs).put("updated_at_ms", r.updatedAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}

/** Every address row of the token's user. */
suspend fun supabaseListVaultAddresses(accessToken: String): List<VaultAddressRow> = withContext(Dispatchers.IO) {
    listRows(accessToken, "vault_addresses").map { r ->
        VaultAddressRow(
            userId = r.optString("user_id"), localId = r.optString("local_id"), folderId = r.stringOrNull("folder_id"),
            labelEnc = r.stringOrNull("label_enc"), recipientEnc = r.stringOrNull("recipient_enc"),
            street1Enc = r.stringOrNull("street1_enc"), street2Enc = r.stringOrNull("street2_enc"),
            cityEnc = r.stringOrNull("city_enc"), stateEnc = r.stringOrNull("state_enc"),
            postalEnc = r.stringOrNull("postal_enc"), countryEnc = r.stringOrNull("country_enc"),
            createdAtMs = r.optLong("created_at_ms"), updatedAtMs = r.optLong("updated_at_ms"),
            version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
        )
    }
}

/** Inserts or updates address rows by (user_id, local_id). */
suspend fun supabaseUpsertVaultAddresses(accessToken: String, rows: List<VaultAddressRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "vault_addresses", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId).putOrNull("folder_id", r.folderId)
                .putOrNull("label_enc", r.labelEnc).putOrNull("recipient_enc", r.recipientEnc)
                .putOrNull("street1_enc", r.street1Enc).putOrNull("street2_enc", r.street2Enc)
                .putOrNull("city_enc", r.cityEnc).putOrNull("state_enc", r.stateEnc)
                .putOrNull("postal_enc", r.postalEnc).putOrNull("country_enc", r.countryEnc)
                .put("created_at_ms", r.createdAtMs).put("updated_at_ms", r.updatedAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}

/** Every passkey row of the token's user. */
suspend fun supabaseListVaultPasskeys(accessToken: String): List<VaultPasskeyRow> = withContext(Dispatchers.IO) {
    listRows(accessToken, "vault_passkeys").map { r ->
        VaultPasskeyRow(
            userId = r.optString("user_id"), localId = r.optString("local_id"), folderId = r.stringOrNull("folder_id"),
            rpIdEnc = r.stringOrNull("rp_id_enc"), rpNameEnc = r.stringOrNull("rp_name_enc"),
            userNameEnc = r.stringOrNull("user_name_enc"), userDisplayNameEnc = r.stringOrNull("user_display_name_enc"),
            userHandleEnc = r.stringOrNull("user_handle_enc"), credentialIdEnc = r.stringOrNull("credential_id_enc"),
            publicKeyEnc = r.stringOrNull("public_key_enc"), coseAlgo = r.optInt("cose_algo"),
            aaguidEnc = r.stringOrNull("aaguid_enc"), discoverable = r.optBoolean("discoverable"),
            noteEnc = r.stringOrNull("note_enc"),
            createdAtMs = r.optLong("created_at_ms"), updatedAtMs = r.optLong("updated_at_ms"),
            version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
        )
    }
}

/** Inserts or updates passkey rows by (user_id, local_id). */
suspend fun supabaseUpsertVaultPasskeys(accessToken: String, rows: List<VaultPasskeyRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "vault_passkeys", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId).putOrNull("folder_id", r.folderId)
                .putOrNull("rp_id_enc", r.rpIdEnc).putOrNull("rp_name_enc", r.rpNameEnc)
                .putOrNull("user_name_enc", r.userNameEnc).putOrNull("user_display_name_enc", r.userDisplayNameEnc)
                .putOrNull("user_handle_enc", r.userHandleEnc).putOrNull("credential_id_enc", r.credentialIdEnc)
                .putOrNull("public_key_enc", r.publicKeyEnc).put("cose_algo", r.coseAlgo)
                .putOrNull("aaguid_enc", r.aaguidEnc).put("discoverable", r.discoverable)
                .putOrNull("note_enc", r.noteEnc)
                .put("created_at_ms", r.createdAtMs).put("updated_at_ms", r.updatedAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}

/** Every authenticator (OTP) account row of the token's user. */
suspend fun supabaseListOtpAccounts(accessToken: String): List<OtpAccountRow> = withContext(Dispatchers.IO) {
    listRows(accessToken, "otp_accounts").map { r ->
        OtpAccountRow(
            userId = r.optString("user_id"), localId = r.optString("local_id"),
            issuerEnc = r.stringOrNull("issuer_enc"), labelEnc = r.stringOrNull("label_enc"),
            secretEnc = r.stringOrNull("secret_enc"),
            digits = r.optInt("digits", 6), periodSeconds = r.optInt("period_seconds", 30),
            createdAtMs = r.optLong("created_at_ms"), updatedAtMs = r.optLong("updated_at_ms"),
            version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
        )
    }
}

/** Inserts or updates authenticator account rows by (user_id, local_id). */
suspend fun supabaseUpsertOtpAccounts(accessToken: String, rows: List<OtpAccountRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "otp_accounts", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId)
                .putOrNull("issuer_enc", r.issuerEnc).putOrNull("label_enc", r.labelEnc)
                .putOrNull("secret_enc", r.secretEnc)
                .put("digits", r.digits).put("period_seconds", r.periodSeconds)
                .put("created_at_ms", r.createdAtMs).put("updated_at_ms", r.updatedAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}

// ── Privacy AI chats ─────────────────────────────────────────────────

/** Every Privacy AI conversation row of the token's user. */
suspend fun supabaseListPrivacyAiConversations(accessToken: String): List<PrivacyAiConversationRow> =
    withContext(Dispatchers.IO) {
        listRows(accessToken, "privacy_ai_conversations").map { r ->
            PrivacyAiConversationRow(
                userId = r.optString("user_id"), localId = r.optString("local_id"),
                title = r.stringOrNull("title").orEmpty(), model = r.stringOrNull("model").orEmpty(),
                createdAtMs = r.optLong("created_at_ms"), updatedAtMs = r.optLong("updated_at_ms"),
                version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
            )
        }
    }

/** Inserts or updates Privacy AI conversation rows by (user_id, local_id). */
suspend fun supabaseUpsertPrivacyAiConversations(accessToken: String, rows: List<PrivacyAiConversationRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "privacy_ai_conversations", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId)
                .put("title", r.title).put("model", r.model)
                .put("created_at_ms", r.createdAtMs).put("updated_at_ms", r.updatedAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}

/** Every Privacy AI message row of the token's user. */
suspend fun supabaseListPrivacyAiMessages(accessToken: String): List<PrivacyAiMessageRow> =
    withContext(Dispatchers.IO) {
        listRows(accessToken, "privacy_ai_messages").map { r ->
            PrivacyAiMessageRow(
                userId = r.optString("user_id"), localId = r.optString("local_id"),
                conversationId = r.stringOrNull("conversation_id").orEmpty(),
                role = r.stringOrNull("role").orEmpty(), content = r.stringOrNull("content").orEmpty(),
                model = r.stringOrNull("model").orEmpty(), createdAtMs = r.optLong("created_at_ms"),
                version = r.optInt("version", 1), deleted = r.optBoolean("deleted"),
            )
        }
    }

/** Inserts or updates Privacy AI message rows by (user_id, local_id). */
suspend fun supabaseUpsertPrivacyAiMessages(accessToken: String, rows: List<PrivacyAiMessageRow>) {
    withContext(Dispatchers.IO) {
        upsertRows(accessToken, "privacy_ai_messages", ITEM_KEYS, rows.map { r ->
            JSONObject()
                .put("user_id", r.userId).put("local_id", r.localId)
                .put("conversation_id", r.conversationId).put("role", r.role)
                .put("content", r.content).put("model", r.model)
                .put("created_at_ms", r.createdAtMs)
                .put("version", r.version).put("deleted", r.deleted)
        })
    }
}
