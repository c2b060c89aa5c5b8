/*
 * Keeps each user's Privacy AI conversations and messages as one JSON snapshot in an encrypted
 * SharedPreferences file, keyed by user id, with "local" standing for a signed-out user. Every
 * change holds privacyAiSnapshotLock while it loads the whole snapshot, edits an immutable copy,
 * saves it back and starts a background sync. Deletions are soft: records keep a deleted flag and
 * a higher version instead of being removed, and reads filter them out. On sign-in, the local
 * user's live chats are copied under fresh ids into the signed-in user's snapshot and the local
 * store is emptied. A one-time import moves older flat chat history from the settings file into a
 * conversation.
 */
package com.veldevan.privacypro.data.vault

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.supabase.loadSupabaseSession
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Title given to every conversation that newPrivacyAiConversation makes.
 */
const val PRIVACY_AI_DEFAULT_TITLE = "Privacy AI Chat"

/**
 * User id used when no session has a non-blank id; its snapshot is stored like any other, but
 * schedulePrivacyAiSync never syncs it.
 */
const val PRIVACY_AI_USER_LOCAL = "local"

/**
 * Opens the encrypted file that holds every user's snapshot under "snapshot_<userId>" and the
 * per-user legacy import flags; keys and values are both encrypted, with the master key kept in
 * the Android keystore.
 */
private fun privacyAiChatPrefs(context: Context): SharedPreferences {
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        "privacy_ai_chat_store",
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}

/**
 * The Privacy AI settings (`ai_enabled`, `model`, `api_key`), encrypted since they hold the API key.
 * Older versions kept the chat history here too, under `chat_history`.
 */
internal fun privacyAiPrefs(context: Context): SharedPreferences {
    val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    return EncryptedSharedPreferences.create(
        "privacy_ai",
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}

/**
 * Held by each read-change-save of a snapshot here and by the sync's reread-merge-save, so that
 * neither saves over what the other saved in between.
 */
internal val privacyAiSnapshotLock = Any()

/**
 * Fresh empty snapshot, returned for missing or unreadable data and written to clear the local
 * user's store.
 */
private fun defaultSnapshot(): PrivacyAiChatSnapshot = PrivacyAiChatSnapshot(emptyList(), emptyList())

/**
 * Falls back to PRIVACY_AI_USER_LOCAL both when there is no session and when its user id is blank,
 * so an empty id never becomes part of a storage key.
 */
fun resolvePrivacyAiUserId(context: Context): String =
    loadSupabaseSession(context)?.userId?.takeIf { it.isNotBlank() } ?: PRIVACY_AI_USER_LOCAL

/**
 * Takes no lock itself; callers that change and save the result hold privacyAiSnapshotLock around
 * both steps.
 */
fun loadPrivacyAiSnapshot(context: Context, userId: String): PrivacyAiChatSnapshot {
    val prefs = privacyAiChatPrefs(context)
    // A user with nothing stored, or whose stored text is not JSON, gets an empty snapshot rather
    // than an error; a missing array likewise gives an empty list.
    val raw = prefs.getString("snapshot_$userId", null) ?: return defaultSnapshot()
    val root = runCatching { JSONObject(raw) }.getOrNull() ?: return defaultSnapshot()
    val convArr = root.optJSONArray("conversations") ?: JSONArray()
    val msgArr = root.optJSONArray("messages") ?: JSONArray()

    val conversations = buildList {
        for (i in 0 until convArr.length()) {
            // Entries that are not objects are skipped; missing fields fall back to empty strings,
            // zero times, not deleted and version 1.
            val c = convArr.optJSONObject(i) ?: continue
            val conv =
                PrivacyAiConversation(
                    id = c.optString("id", ""),
                    title = c.optString("title", ""),
                    model = c.optString("model", ""),
                    createdAtMs = c.optLong("created_at_ms", 0L),
                    updatedAtMs = c.optLong("updated_at_ms", 0L),
                    deleted = c.optBoolean("deleted", false),
                    version = c.optInt("version", 1),
                )
            // Records without an id are dropped, since every update, delete and merge matches
            // records by id.
            if (conv.id.isNotBlank()) add(conv)
        }
    }

    val messages = buildList {
        for (i in 0 until msgArr.length()) {
            val m = msgArr.optJSONObject(i) ?: continue
            val msg =
                PrivacyAiChatMessage(
                    id = m.optString("id", ""),
                    conversationId = m.optString("conversation_id", ""),
                    role = m.optString("role", ""),
                    content = m.optString("content", ""),
                    model = m.optString("model", ""),
                    createdAtMs = m.optLong("created_at_ms", 0L),
                    deleted = m.optBoolean("deleted", false),
                    version = m.optInt("version", 1),
                )
            // Messages are dropped by the same rule, but a message whose conversation is absent is
            // still kept.
            if (msg.id.isNotBlank()) add(msg)
        }
    }

    return PrivacyAiChatSnapshot(conversations, messages)
}

/**
 * Replaces the user's whole snapshot; the JSON keys written here must match those
 * loadPrivacyAiSnapshot reads, or fields silently fall back to defaults on the next load.
 */
fun savePrivacyAiSnapshot(context: Context, userId: String, snapshot: PrivacyAiChatSnapshot) {
    val prefs = privacyAiChatPrefs(context)
    val convArr = JSONArray()
    snapshot.conversations.forEach { c ->
        convArr.put(
            JSONObject().apply {
                put("id", c.id)
                put("title", c.title)
                put("model", c.model)
                put("created_at_ms", c.createdAtMs)
                put("updated_at_ms", c.updatedAtMs)
                put("deleted", c.deleted)
                put("version", c.version)
            },
        )
    }
    val msgArr = JSONArray()
    snapshot.messages.forEach { m ->
        msgArr.put(
            JSONObject().apply {
                put("id", m.id)
                put("conversation_id", m.conversationId)
                put("role", m.role)
                put("content", m.content)
                put("model", m.model)
                put("created_at_ms", m.createdAtMs)
                put("deleted", m.deleted)
                put("version", m.version)
            },
        )
    }
    val obj = JSONObject().apply {
        put("conversations", convArr)
        put("messages", msgArr)
    }
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // load right after this in the same process sees the new snapshot.
    prefs.edit().putString("snapshot_$userId", obj.toString()).apply()
}

/**
 * Returns the conversation to show together with the snapshot it came from, so callers can edit
 * that snapshot without loading again.
 */
fun getOrCreateDefaultConversation(
    context: Context,
    userId: String,
    model: String,
): Pair<PrivacyAiConversation, PrivacyAiChatSnapshot> {
    // JVM monitors are reentrant, so runLegacyPrivacyAiChatHistoryImportOnce can call this while
    // it already holds the lock.
    synchronized(privacyAiSnapshotLock) {
        val snapshot = loadPrivacyAiSnapshot(context, userId)
        // Picks the newest live conversation; on equal updatedAtMs the first in list order wins,
        // and new conversations are prepended.
        val existing = snapshot.conversations
            .filter { !it.deleted }
            .maxByOrNull { it.updatedAtMs }
        if (existing != null) return existing to snapshot

        // Created only when no live conversation exists; unlike createPrivacyAiConversation, no
        // sync is scheduled here.
        val conv = newPrivacyAiConversation(model)
        val updated = snapshot.copy(conversations = listOf(conv) + snapshot.conversations)
        savePrivacyAiSnapshot(context, userId, updated)
        return conv to updated
    }
}

/** Starts a new, empty conversation; being the newest, it is the one the next load picks. */
fun createPrivacyAiConversation(context: Context, userId: String, model: String): PrivacyAiConversation {
    synchronized(privacyAiSnapshotLock) {
        val snapshot = loadPrivacyAiSnapshot(context, userId)
        val conv = newPrivacyAiConversation(model)
        savePrivacyAiSnapshot(context, userId, snapshot.copy(conversations = listOf(conv) + snapshot.conversations))
        schedulePrivacyAiSync(context, userId)
        return conv
    }
}

/** An empty conversation with the default title, made now. */
private fun newPrivacyAiConversation(model: String): PrivacyAiConversation {
    val now = System.currentTimeMillis()
    return PrivacyAiConversation(
        id = UUID.randomUUID().toString(),
        title = PRIVACY_AI_DEFAULT_TITLE,
        model = model,
        createdAtMs = now,
        updatedAtMs = now,
        deleted = false,
        version = 1,
    )
}

/**
 * New messages are prepended, so storage is newest first; this sorts oldest first, and because
 * sortedBy is stable, equal timestamps keep their stored order.
 */
fun messagesForConversation(snapshot: PrivacyAiChatSnapshot, conversationId: String): List<PrivacyAiChatMessage> =
    snapshot.messages
        .filter { !it.deleted && it.conversationId == conversationId }
        .sortedBy { it.createdAtMs }

fun savePrivacyAiMessage(
    context: Context,
    userId: String,
    conversationId: String,
    role: String,
    content: String,
    model: String,
): PrivacyAiChatMessage {
    synchronized(privacyAiSnapshotLock) {
        val snapshot = loadPrivacyAiSnapshot(context, userId)
        // One timestamp serves as both the message's creation time and the conversation's update
        // time.
        val now = System.currentTimeMillis()
        val msg =
            PrivacyAiChatMessage(
                id = UUID.randomUUID().toString(),
                conversationId = conversationId,
                role = role,
                content = content,
                model = model,
                createdAtMs = now,
                deleted = false,
                version = 1,
            )
        // Raising updatedAtMs makes this conversation the one getOrCreateDefaultConversation picks
        // next, and the version rise marks the change for sync; if no conversation has the id, the
        // message is still stored and no conversation changes.
        val updatedConvs =
            snapshot.conversations.map { conv ->
                if (conv.id == conversationId) {
                    conv.copy(updatedAtMs = now, version = conv.version + 1)
                } else {
                    conv
                }
            }
        savePrivacyAiSnapshot(
            context,
            userId,
            snapshot.copy(
                conversations = updatedConvs,
                messages = listOf(msg) + snapshot.messages,
            ),
        )
        schedulePrivacyAiSync(context, userId)
        return msg
    }
}

/**
 * An unknown id leaves every conversation as it was, yet the snapshot is still saved and a sync is
 * still scheduled.
 */
fun renamePrivacyAiConversation(context: Context, userId: String, conversationId: String, title: String) {
    synchronized(privacyAiSnapshotLock) {
        val snapshot = loadPrivacyAiSnapshot(context, userId)
        val now = System.currentTimeMillis()
        val updatedConvs =
            snapshot.conversations.map { conv ->
                if (conv.id == conversationId) {
                    conv.copy(title = title, updatedAtMs = now, version = conv.version + 1)
                } else {
                    conv
                }
            }
        savePrivacyAiSnapshot(context, userId, snapshot.copy(conversations = updatedConvs))
        schedulePrivacyAiSync(context, userId)
    }
}

/**
 * Soft delete: the conversation and all of its messages stay stored with deleted set and a higher
 * version, so sync can carry the deletion instead of seeing a missing record; reads skip them.
 */
fun deletePrivacyAiConversation(context: Context, userId: String, conversationId: String) {
    synchronized(privacyAiSnapshotLock) {
        val snapshot = loadPrivacyAiSnapshot(context, userId)
        val now = System.currentTimeMillis()
        val updatedConvs =
            snapshot.conversations.map { conv ->
                if (conv.id == conversationId) {
                    conv.copy(deleted = true, updatedAtMs = now, version = conv.version + 1)
                } else {
                    conv
                }
            }
        val updatedMsgs =
            snapshot.messages.map { msg ->
                if (msg.conversationId == conversationId) {
                    // Messages have no update time, so only the flag and the version change.
                    msg.copy(deleted = true, version = msg.version + 1)
                } else {
                    msg
                }
            }
        savePrivacyAiSnapshot(
            context,
            userId,
            snapshot.copy(conversations = updatedConvs, messages = updatedMsgs),
        )
        schedulePrivacyAiSync(context, userId)
    }
}

/**
 * Tombstones every record, including ones already deleted, whose versions rise again.
 */
fun clearAllPrivacyAiChats(context: Context, userId: String) {
    synchronized(privacyAiSnapshotLock) {
        val snapshot = loadPrivacyAiSnapshot(context, userId)
        val now = System.currentTimeMillis()
        val updatedConvs =
            snapshot.conversations.map { conv ->
                conv.copy(deleted = true, updatedAtMs = now, version = conv.version + 1)
            }
        val updatedMsgs =
            snapshot.messages.map { msg ->
                msg.copy(deleted = true, version = msg.version + 1)
            }
        savePrivacyAiSnapshot(
            context,
            userId,
            snapshot.copy(conversations = updatedConvs, messages = updatedMsgs),
        )
        schedulePrivacyAiSync(context, userId)
    }
}

/**
 * Moves the signed-out user's chats into the signed-in user's snapshot; because the local snapshot
 * is emptied afterwards, a second call stops at the early return.
 */
fun mergeLocalPrivacyAiChatsIntoSignedInUser(context: Context, signedInUserId: String) {
    synchronized(privacyAiSnapshotLock) {
        val localSnapshot = loadPrivacyAiSnapshot(context, PRIVACY_AI_USER_LOCAL)
        // Deleted records still count here, so a local store holding only tombstones gets past
        // this check, imports nothing and is then emptied.
        if (localSnapshot.conversations.isEmpty() && localSnapshot.messages.isEmpty()) return

        val remoteSnapshot = loadPrivacyAiSnapshot(context, signedInUserId)
        // Local conversations get fresh ids; messages follow their conversation's new id.
        val idMap = mutableMapOf<String, String>()
        val now = System.currentTimeMillis()
        val importedConvs =
            localSnapshot.conversations
                .filter { !it.deleted }
                .map { conv ->
                    val newId = UUID.randomUUID().toString()
                    idMap[conv.id] = newId
                    // Fresh ids avoid clashes with the signed-in user's records, and version 1
                    // marks the records as new; updatedAtMs is at least now, so an imported
                    // conversation outranks existing ones in getOrCreateDefaultConversation unless
                    // those carry later times.
                    conv.copy(id = newId, updatedAtMs = maxOf(conv.updatedAtMs, now), version = 1)
                }
        val importedMsgs =
            localSnapshot.messages
                .filter { !it.deleted }
                .mapNotNull { msg ->
                    val newConvId = idMap[msg.conversationId] ?: return@mapNotNull null
                    msg.copy(id = UUID.randomUUID().toString(), conversationId = newConvId, version = 1)
                }

        savePrivacyAiSnapshot(
            context,
            signedInUserId,
            PrivacyAiChatSnapshot(
                conversations = importedConvs + remoteSnapshot.conversations,
                messages = importedMsgs + remoteSnapshot.messages,
            ),
        )
        // Cleared only after the signed-in user's snapshot has been saved.
        savePrivacyAiSnapshot(context, PRIVACY_AI_USER_LOCAL, defaultSnapshot())
        schedulePrivacyAiSync(context, signedInUserId)
    }
}

/**
 * Moves the old flat role/content list from privacyAiPrefs into a conversation once per user,
 * tracked by a flag stored in the chat file.
 */
fun runLegacyPrivacyAiChatHistoryImportOnce(
    context: Context,
    userId: String,
    defaultModel: String = "gpt-4o-mini",
) {
    synchronized(privacyAiSnapshotLock) {
        val prefs = privacyAiChatPrefs(context)
        val flag = "chat_history_imported_$userId"
        if (prefs.getBoolean(flag, false)) return

        val legacy = privacyAiPrefs(context)
        val raw = legacy.getString("chat_history", null)
        // An empty history still counts as imported, so later calls return at the flag check.
        if (raw.isNullOrBlank()) {
            prefs.edit().putBoolean(flag, true).apply()
            return
        }

        // Any parse failure, including a non-object element for which getJSONObject throws,
        // discards the whole list and imports nothing; entries with a blank role or content are
        // skipped.
        val entries =
            runCatching {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val role = obj.optString("role")
                        val content = obj.optString("content")
                        if (role.isNotBlank() && content.isNotBlank()) {
                            add(role to content)
                        }
                    }
                }
            }.getOrDefault(emptyList())

        if (entries.isNotEmpty()) {
            // Spreads the messages one second apart, ending before now: with 3 entries and now =
            // 10,000, baseTime is 4,000, the messages get 4,000, 5,000 and 6,000, and the
            // conversation's updatedAtMs becomes 7,000.
            val baseTime = System.currentTimeMillis() - entries.size * 2000L
            // Reuses the newest live conversation or makes one, then edits the snapshot that call
            // returns.
            val (conv, snapshot) = getOrCreateDefaultConversation(context, userId, defaultModel)
            val importedMsgs =
                entries.mapIndexed { index, (role, content) ->
                    PrivacyAiChatMessage(
                        id = UUID.randomUUID().toString(),
                        conversationId = conv.id,
                        role = role,
                        content = content,
                        model = defaultModel,
                        createdAtMs = baseTime + index * 1000L,
                        deleted = false,
                        version = 1,
                    )
                }
            val updatedConvs =
                snapshot.conversations.map { item ->
                    if (item.id == conv.id) {
                        // Set to this value even if the conversation's existing updatedAtMs was
                        // later; its version is not raised.
                        item.copy(updatedAtMs = baseTime + entries.size * 1000L)
                    } else {
                        item
                    }
                }
            savePrivacyAiSnapshot(
                context,
                userId,
                snapshot.copy(
                    conversations = updatedConvs,
                    messages = importedMsgs + snapshot.messages,
                ),
            )
            schedulePrivacyAiSync(context, userId)
        }

        // Also runs when no entries parsed; the legacy key is not per user, so once it is removed,
        // another user's later import finds it blank and only sets their flag.
        legacy.edit().remove("chat_history").apply()
        prefs.edit().putBoolean(flag, true).apply()
    }
}

/**
 * Fire and forget: each call starts its own coroutine on the IO dispatcher and returns at once,
 * even while privacyAiSnapshotLock is held, and runCatching drops any failure of the sync.
 */
fun schedulePrivacyAiSync(context: Context, userId: String) {
    // The local (signed-out) user has nothing to sync.
    if (userId == PRIVACY_AI_USER_LOCAL) return
    CoroutineScope(Dispatchers.IO).launch {
        runCatching { privacyAiSyncFull(context, userId) }
    }
}
