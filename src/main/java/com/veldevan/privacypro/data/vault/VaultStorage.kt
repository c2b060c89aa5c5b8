/*
 * Keeps the vault (passwords, bank cards, addresses, files, folders, passkeys) as one
 * VaultSnapshot held in a process-wide volatile variable, which is the only copy the functions
 * here read and write. The encrypted preferences entry is read just once, when that variable is
 * empty: its JSON is parsed, cleaned and cached, and then the entry and the vault_files directory
 * are deleted. Every mutator follows the same order: load the snapshot, build a modified copy,
 * save it (which cleans it again and clears legacy storage), then push the single changed entry to
 * sync on a background coroutine. Deletes push a copy of the removed entry with a fresh timestamp
 * and deleted = true.
 */
package com.veldevan.privacypro.data.vault

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.premium.vaultPasswordLimit
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preferences key that holds the whole vault as one JSON object with an array per entry type.
 */
private const val KEY_VAULT_JSON = "vault_json"

/**
 * Volatile so a snapshot stored on one thread is seen by readers on other threads. Null means
 * nothing is cached yet, and the next load will consult the encrypted preferences.
 */
@Volatile
private var inMemoryVaultSnapshot: VaultSnapshot? = null

/**
 * Opens the encrypted "vault_store" preferences on every call, getting or creating the AES256-GCM
 * master key through MasterKeys. Pref keys use the deterministic AES256-SIV scheme so the same key
 * name can be looked up again, and values use AES256-GCM. Exceptions from key or file setup
 * propagate to the caller unless the caller wraps the call.
 */
private fun vaultPrefs(context: Context): SharedPreferences {
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        "vault_store",
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}

/**
 * All six lists are empty. This is the result whenever there is no readable stored JSON.
 */
private fun defaultSnapshot(): VaultSnapshot = VaultSnapshot(
    passwords = emptyList(),
    bankCards = emptyList(),
    addresses = emptyList(),
    files = emptyList(),
    folders = emptyList(),
    passkeys = emptyList(),
)

/** Clears folder references on all entries and drops files and folders from the snapshot. */
private fun sanitizeVaultSnapshot(snap: VaultSnapshot): VaultSnapshot =
    snap.copy(
        passwords = snap.passwords.map { it.copy(folderId = null) },
        bankCards = snap.bankCards.map { it.copy(folderId = null) },
        addresses = snap.addresses.map { it.copy(folderId = null) },
        files = emptyList(),
        folders = emptyList(),
        passkeys = snap.passkeys.map { it.copy(folderId = null) },
    )

/**
 * Deletes filesDir/vault_files and everything under it. runCatching swallows any exception, and
 * the Boolean returned on partial failure is ignored, so callers cannot tell whether the delete
 * worked.
 */
private fun purgeLocalVaultFiles(context: Context) {
    runCatching {
        File(context.filesDir, "vault_files").deleteRecursively()
    }
}

/**
 * The preference removal and the file purge are independent, so a failure opening the preferences
 * still lets the directory be deleted. apply() commits the removal to disk asynchronously.
 */
private fun clearLegacyLocalVaultSnapshot(context: Context) {
    runCatching {
        vaultPrefs(context).edit().remove(KEY_VAULT_JSON).apply()
    }
    purgeLocalVaultFiles(context)
}

/**
 * Without a context only the cache is dropped. With one, the stored JSON and files are also
 * removed, so the next load finds nothing and returns an empty snapshot.
 */
fun clearVaultSnapshotCache(context: Context? = null) {
    inMemoryVaultSnapshot = null
    if (context != null) clearLegacyLocalVaultSnapshot(context)
}

/**
 * Once the cache is set, it is returned without touching storage, so parsing happens at most once
 * per process until clearVaultSnapshotCache resets the cache.
 */
fun loadVaultSnapshot(context: Context): VaultSnapshot {
    inMemoryVaultSnapshot?.let { return it }

    // No stored JSON: an empty snapshot is cached and any leftover vault files are purged.
    // vaultPrefs is not wrapped here, so errors opening the preferences reach the caller.
    val raw = vaultPrefs(context).getString(KEY_VAULT_JSON, null)
        ?: run {
            val empty = defaultSnapshot()
            inMemoryVaultSnapshot = empty
            purgeLocalVaultFiles(context)
            return empty
        }
    // Unparseable JSON is treated as no data. The bad entry and the files are deleted so the next
    // cold load does not meet it again.
    val root = runCatching { JSONObject(raw) }.getOrNull()
        ?: run {
            val empty = defaultSnapshot()
            clearLegacyLocalVaultSnapshot(context)
            inMemoryVaultSnapshot = empty
            return empty
        }
    // A missing or non-array key yields an empty array, so one absent section does not prevent the
    // others from loading.
    val passwordsArr = root.optJSONArray("passwords") ?: JSONArray()
    val cardsArr = root.optJSONArray("bank_cards") ?: JSONArray()
    val addrArr = root.optJSONArray("addresses") ?: JSONArray()
    val filesArr = root.optJSONArray("files") ?: JSONArray()
    val foldersArr = root.optJSONArray("folders") ?: JSONArray()
    val passkeysArr = root.optJSONArray("passkeys") ?: JSONArray()

    // Elements that are not objects are skipped, and entries with a blank or missing id are
    // dropped by takeIf. For example, {"title":"a"} yields nothing. A blank folder_id becomes
    // null.
    val passwords = (0 until passwordsArr.length()).mapNotNull { idx ->
        val o = passwordsArr.optJSONObject(idx) ?: return@mapNotNull null
        VaultPasswordEntry(
            id = o.optString("id", ""),
            title = o.optString("title", ""),
            username = o.optString("username", ""),
            password = o.optString("password", ""),
            website = o.optString("website", ""),
            folderId = o.optString("folder_id", "").ifBlank { null },
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        ).takeIf { it.id.isNotBlank() }
    }

    // A brand that is missing or blank falls back to "OTHER". The other card fields are taken as
    // stored, without the digit filtering that add and update apply.
    val bankCards = (0 until cardsArr.length()).mapNotNull { idx ->
        val o = cardsArr.optJSONObject(idx) ?: return@mapNotNull null
        VaultBankCardEntry(
            id = o.optString("id", ""),
            label = o.optString("label", ""),
            holderName = o.optString("holder_name", ""),
            last4 = o.optString("last4", ""),
            expiry = o.optString("expiry", ""),
            brand = o.optString("brand", "OTHER").ifBlank { "OTHER" },
            binPrefix = o.optString("bin_prefix", ""),
            number = o.optString("number", ""),
            cvv = o.optString("cvv", ""),
            folderId = o.optString("folder_id", "").ifBlank { null },
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        ).takeIf { it.id.isNotBlank() }
    }

    val addresses = (0 until addrArr.length()).mapNotNull { idx ->
        val o = addrArr.optJSONObject(idx) ?: return@mapNotNull null
        VaultAddressEntry(
            id = o.optString("id", ""),
            label = o.optString("label", ""),
            recipient = o.optString("recipient", ""),
            street1 = o.optString("street1", ""),
            street2 = o.optString("street2", ""),
            city = o.optString("city", ""),
            state = o.optString("state", ""),
            postal = o.optString("postal", ""),
            country = o.optString("country", ""),
            folderId = o.optString("folder_id", "").ifBlank { null },
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        ).takeIf { it.id.isNotBlank() }
    }

    val files = (0 until filesArr.length()).mapNotNull { idx ->
        val o = filesArr.optJSONObject(idx) ?: return@mapNotNull null
        VaultFileEntry(
            id = o.optString("id", ""),
            label = o.optString("label", ""),
            filename = o.optString("filename", ""),
            contentUri = o.optString("content_uri", ""),
            mimeType = o.optString("mime_type", ""),
            sizeBytes = o.optLong("size_bytes", 0L),
            encrypted = o.optBoolean("encrypted", false),
            note = o.optString("note", ""),
            folderId = o.optString("folder_id", "").ifBlank { null },
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        ).takeIf { it.id.isNotBlank() }
    }

    // The color fallback literal is a Long in Kotlin because it exceeds Int.MAX_VALUE. toInt()
    // keeps its 32-bit pattern, which gives a negative Int.
    val folders = (0 until foldersArr.length()).mapNotNull { idx ->
        val o = foldersArr.optJSONObject(idx) ?: return@mapNotNull null
        VaultFolderEntry(
            id = o.optString("id", ""),
            name = o.optString("name", ""),
            color = o.optInt("color", 0xFF49FF88.toInt()),
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        ).takeIf { it.id.isNotBlank() }
    }

    // Missing flags default to synced = false and discoverable = true.
    val passkeys = (0 until passkeysArr.length()).mapNotNull { idx ->
        val o = passkeysArr.optJSONObject(idx) ?: return@mapNotNull null
        VaultPasskeyEntry(
            id = o.optString("id", ""),
            rpId = o.optString("rp_id", ""),
            rpName = o.optString("rp_name", ""),
            userName = o.optString("user_name", ""),
            userDisplayName = o.optString("user_display_name", ""),
            userHandleBase64 = o.optString("user_handle_b64", ""),
            credentialIdBase64 = o.optString("credential_id_b64", ""),
            publicKeyBase64 = o.optString("public_key_b64", ""),
            /** COSE algorithm -7 is ES256. */
            coseAlgo = o.optInt("cose_algo", -7),
            aaguidBase64 = o.optString("aaguid_b64", ""),
            createdAtMs = o.optLong("created_at_ms", 0L),
            synced = o.optBoolean("synced", false),
            discoverable = o.optBoolean("discoverable", true),
            note = o.optString("note", ""),
            folderId = o.optString("folder_id", "").ifBlank { null },
            updatedAtMs = o.optLong("updated_at_ms", 0L),
        ).takeIf { it.id.isNotBlank() }
    }

    // The parsed data is cleaned before it is cached, so the cache keeps the same shape as
    // snapshots stored through saveVaultSnapshot.
    val snap = sanitizeVaultSnapshot(
        VaultSnapshot(
            passwords = passwords,
            bankCards = bankCards,
            addresses = addresses,
            files = files,
            folders = folders,
            passkeys = passkeys,
        )
    )
    // Caching comes before the legacy clear, so the parsed data is already held in memory when the
    // preferences entry and the files are deleted. After this, the vault exists only in process
    // memory and in whatever sync received.
    inMemoryVaultSnapshot = snap
    clearLegacyLocalVaultSnapshot(context)
    return snap
}

/**
 * Replaces the cache with a cleaned copy and writes nothing to preferences. Each call also repeats
 * the legacy clear, which reopens the encrypted preferences.
 */
fun saveVaultSnapshot(context: Context, snapshot: VaultSnapshot) {
    inMemoryVaultSnapshot = sanitizeVaultSnapshot(snapshot)
    clearLegacyLocalVaultSnapshot(context)
}

/**
 * Returns false without saving or pushing when the stored count has reached the limit. For
 * example, with a limit of 50 and 50 passwords, the call returns false. Otherwise it returns true
 * as soon as the cache is updated, before the sync push has run.
 */
fun addVaultPassword(
    context: Context,
    title: String,
    username: String,
    password: String,
    website: String,
    folderId: String? = null,
): Boolean {
    val current = loadVaultSnapshot(context)
    val limit = vaultPasswordLimit(context)
    if (current.passwords.size >= limit) return false

    // A fresh random UUID is the id. The entry is prepended below, so the newest password comes
    // first.
    val entry = VaultPasswordEntry(
        id = UUID.randomUUID().toString(),
        title = title,
        username = username,
        password = password,
        website = website,
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    saveVaultSnapshot(context, current.copy(passwords = listOf(entry) + current.passwords))
    // A new scope is created per call and is not tied to any lifecycle. runCatching hides sync
    // failures, so the local change stands even if the push fails.
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOnePassword(context, entry, deleted = false) }
    }
    return true
}

/**
 * An unknown id returns silently with no save and no push. The entry keeps its id and position in
 * the list, and only its fields and timestamp change.
 */
fun updateVaultPassword(
    context: Context,
    id: String,
    title: String,
    username: String,
    password: String,
    website: String,
    folderId: String? = null,
) {
    val current = loadVaultSnapshot(context)
    val existing = current.passwords.firstOrNull { it.id == id } ?: return
    val updatedEntry = existing.copy(
        title = title,
        username = username,
        password = password,
        website = website,
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    val updated = current.passwords.map { if (it.id == id) updatedEntry else it }
    saveVaultSnapshot(context, current.copy(passwords = updated))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOnePassword(context, updatedEntry, deleted = false) }
    }
}

/**
 * Unlike passwords, cards have no count limit. Non-digit characters are stripped from number, cvv
 * and binPrefix, and binPrefix keeps at most 8 digits. For example, "4111 1111 22" becomes
 * "41111111". last4 and expiry are stored as given.
 */
fun addVaultBankCard(
    context: Context,
    label: String,
    holderName: String,
    last4: String,
    expiry: String,
    brand: String = "OTHER",
    binPrefix: String = "",
    number: String = "",
    cvv: String = "",
    folderId: String? = null,
) {
    val current = loadVaultSnapshot(context)
    val entry = VaultBankCardEntry(
        id = UUID.randomUUID().toString(),
        label = label,
        holderName = holderName,
        last4 = last4,
        expiry = expiry,
        brand = brand.ifBlank { "OTHER" },
        binPrefix = binPrefix.filter { it.isDigit() }.take(8),
        number = number.filter { it.isDigit() },
        cvv = cvv.filter { it.isDigit() },
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    saveVaultSnapshot(context, current.copy(bankCards = listOf(entry) + current.bankCards))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOneCard(context, entry, deleted = false) }
    }
}

/**
 * Uses the same normalization as addVaultBankCard, so a card reads the same way whether it was
 * added or edited. An unknown id is a silent no-op.
 */
fun updateVaultBankCard(
    context: Context,
    id: String,
    label: String,
    holderName: String,
    last4: String,
    expiry: String,
    brand: String = "OTHER",
    binPrefix: String = "",
    number: String = "",
    cvv: String = "",
    folderId: String? = null,
) {
    val current = loadVaultSnapshot(context)
    val existing = current.bankCards.firstOrNull { it.id == id } ?: return
    val updatedEntry = existing.copy(
        label = label,
        holderName = holderName,
        last4 = last4,
        expiry = expiry,
        brand = brand.ifBlank { "OTHER" },
        binPrefix = binPrefix.filter { it.isDigit() }.take(8),
        number = number.filter { it.isDigit() },
        cvv = cvv.filter { it.isDigit() },
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    val updated = current.bankCards.map { if (it.id == id) updatedEntry else it }
    saveVaultSnapshot(context, current.copy(bankCards = updated))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOneCard(context, updatedEntry, deleted = false) }
    }
}

/**
 * Every address field is stored exactly as passed, with no trimming or validation.
 */
fun addVaultAddress(
    context: Context,
    label: String,
    recipient: String,
    street1: String,
    street2: String,
    city: String,
    state: String,
    postal: String,
    country: String,
    folderId: String? = null,
) {
    val current = loadVaultSnapshot(context)
    val entry = VaultAddressEntry(
        id = UUID.randomUUID().toString(),
        label = label,
        recipient = recipient,
        street1 = street1,
        street2 = street2,
        city = city,
        state = state,
        postal = postal,
        country = country,
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    saveVaultSnapshot(context, current.copy(addresses = listOf(entry) + current.addresses))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOneAddress(context, entry, deleted = false) }
    }
}

/**
 * Only metadata such as the content URI, size and encrypted flag is recorded. No file bytes are
 * read or copied here.
 */
fun addVaultFile(
    context: Context,
    label: String,
    filename: String,
    contentUri: String,
    mimeType: String,
    sizeBytes: Long,
    encrypted: Boolean,
    note: String,
    folderId: String? = null,
) {
    val current = loadVaultSnapshot(context)
    val entry = VaultFileEntry(
        id = UUID.randomUUID().toString(),
        label = label,
        filename = filename,
        contentUri = contentUri,
        mimeType = mimeType,
        sizeBytes = sizeBytes,
        encrypted = encrypted,
        note = note,
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    saveVaultSnapshot(context, current.copy(files = listOf(entry) + current.files))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOneFile(context, entry, deleted = false) }
    }
}

/**
 * The color is stored as the caller's Int, with no default applied.
 */
fun addVaultFolder(
    context: Context,
    name: String,
    color: Int,
) {
    val current = loadVaultSnapshot(context)
    val entry = VaultFolderEntry(
        id = UUID.randomUUID().toString(),
        name = name,
        color = color,
        updatedAtMs = System.currentTimeMillis(),
    )
    saveVaultSnapshot(context, current.copy(folders = listOf(entry) + current.folders))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOneFolder(context, entry, deleted = false) }
    }
}

/**
 * filterNot removes every entry with this id, including duplicates. Only the first match is
 * pushed, as a copy with a new updatedAtMs and deleted = true. An unknown id still saves the
 * unchanged list but pushes nothing.
 */
fun deleteVaultPasswordById(context: Context, id: String) {
    val current = loadVaultSnapshot(context)
    val removed = current.passwords.firstOrNull { it.id == id }
    val next = current.passwords.filterNot { it.id == id }
    saveVaultSnapshot(context, current.copy(passwords = next))
    if (removed != null) {
        val tombstone = removed.copy(updatedAtMs = System.currentTimeMillis())
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOnePassword(context, tombstone, deleted = true) }
        }
    }
}

/**
 * Follows the same removal pattern as deleteVaultPasswordById: every match is removed locally, and
 * only the first is pushed as deleted.
 */
fun deleteVaultBankCardById(context: Context, id: String) {
    val current = loadVaultSnapshot(context)
    val removed = current.bankCards.firstOrNull { it.id == id }
    val next = current.bankCards.filterNot { it.id == id }
    saveVaultSnapshot(context, current.copy(bankCards = next))
    if (removed != null) {
        val tombstone = removed.copy(updatedAtMs = System.currentTimeMillis())
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOneCard(context, tombstone, deleted = true) }
        }
    }
}

/**
 * An address delete also pushes only when a matching entry existed before the save.
 */
fun deleteVaultAddressById(context: Context, id: String) {
    val current = loadVaultSnapshot(context)
    val removed = current.addresses.firstOrNull { it.id == id }
    val next = current.addresses.filterNot { it.id == id }
    saveVaultSnapshot(context, current.copy(addresses = next))
    if (removed != null) {
        val tombstone = removed.copy(updatedAtMs = System.currentTimeMillis())
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOneAddress(context, tombstone, deleted = true) }
        }
    }
}

/**
 * A tombstone is pushed only if the id was found in the loaded snapshot's files list.
 */
fun deleteVaultFileById(context: Context, id: String) {
    val current = loadVaultSnapshot(context)
    val removed = current.files.firstOrNull { it.id == id }
    val next = current.files.filterNot { it.id == id }
    saveVaultSnapshot(context, current.copy(files = next))
    if (removed != null) {
        val tombstone = removed.copy(updatedAtMs = System.currentTimeMillis())
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOneFile(context, tombstone, deleted = true) }
        }
    }
}

/**
 * A tombstone is pushed only if the id was found in the loaded snapshot's folders list.
 */
fun deleteVaultFolderById(context: Context, id: String) {
    val current = loadVaultSnapshot(context)
    val removed = current.folders.firstOrNull { it.id == id }
    val next = current.folders.filterNot { it.id == id }
    saveVaultSnapshot(context, current.copy(folders = next))
    if (removed != null) {
        val tombstone = removed.copy(updatedAtMs = System.currentTimeMillis())
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOneFolder(context, tombstone, deleted = true) }
        }
    }
}

/**
 * createdAtMs defaults to the time of the call but can be supplied separately, while updatedAtMs
 * is always set to now. There is no duplicate check on credentialIdBase64 or rpId.
 */
fun addVaultPasskey(
    context: Context,
    rpId: String,
    rpName: String,
    userName: String,
    userDisplayName: String,
    userHandleBase64: String,
    credentialIdBase64: String,
    publicKeyBase64: String,
    coseAlgo: Int = -7,
    aaguidBase64: String,
    createdAtMs: Long = System.currentTimeMillis(),
    synced: Boolean = false,
    discoverable: Boolean = true,
    note: String,
    folderId: String? = null,
) {
    val current = loadVaultSnapshot(context)
    val entry = VaultPasskeyEntry(
        id = UUID.randomUUID().toString(),
        rpId = rpId,
        rpName = rpName,
        userName = userName,
        userDisplayName = userDisplayName,
        userHandleBase64 = userHandleBase64,
        credentialIdBase64 = credentialIdBase64,
        publicKeyBase64 = publicKeyBase64,
        coseAlgo = coseAlgo,
        aaguidBase64 = aaguidBase64,
        createdAtMs = createdAtMs,
        synced = synced,
        discoverable = discoverable,
        note = note,
        folderId = folderId,
        updatedAtMs = System.currentTimeMillis(),
    )
    saveVaultSnapshot(context, current.copy(passkeys = listOf(entry) + current.passkeys))
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { vaultSyncPushOnePasskey(context, entry, deleted = false) }
    }
}

/**
 * As with the other deletes, the local removal happens first. The passkey tombstone is sent only
 * when an entry with this id was present.
 */
fun deleteVaultPasskeyById(context: Context, id: String) {
    val current = loadVaultSnapshot(context)
    val removed = current.passkeys.firstOrNull { it.id == id }
    val next = current.passkeys.filterNot { it.id == id }
    saveVaultSnapshot(context, current.copy(passkeys = next))
    if (removed != null) {
        val tombstone = removed.copy(updatedAtMs = System.currentTimeMillis())
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOnePasskey(context, tombstone, deleted = true) }
        }
    }
}
