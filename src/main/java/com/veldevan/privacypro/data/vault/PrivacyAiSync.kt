package com.veldevan.privacypro.data.vault

import android.content.Context
import com.veldevan.privacypro.data.supabase.PrivacyAiConversationRow
import com.veldevan.privacypro.data.supabase.PrivacyAiMessageRow
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseListPrivacyAiConversations
import com.veldevan.privacypro.data.supabase.supabaseListPrivacyAiMessages
import com.veldevan.privacypro.data.supabase.supabaseUpsertPrivacyAiConversations
import com.veldevan.privacypro.data.supabase.supabaseUpsertPrivacyAiMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Two-way sync of the Privacy AI chats of [userId]; newer rows win on each side. */
suspend fun privacyAiSyncFull(context: Context, userId: String, accessToken: String? = null) = withContext(Dispatchers.IO) {
    // Without a passed token the stored session is tried; if neither gives one, the sync returns
    // before reading or writing anything.
    val token = accessToken ?: supabaseGetValidSession(context)?.accessToken ?: return@withContext

    val local = loadPrivacyAiSnapshot(context, userId)
    val localConvRows = local.conversations.map {
        PrivacyAiConversationRow(
            userId = userId,
            localId = it.id,
            title = it.title,
            model = it.model,
            createdAtMs = it.createdAtMs,
            updatedAtMs = it.updatedAtMs,
            version = it.version,
            deleted = it.deleted
        )
    }
    val localMsgRows = local.messages.map {
        PrivacyAiMessageRow(
            userId = userId,
            localId = it.id,
            conversationId = it.conversationId,
            role = it.role,
            content = it.content,
            model = it.model,
            createdAtMs = it.createdAtMs,
            version = it.version,
            deleted = it.deleted
        )
    }

    // Push failures are ignored, so the pull and local save still run when an upsert throws.
    runCatching { supabaseUpsertPrivacyAiConversations(token, localConvRows) }
    runCatching { supabaseUpsertPrivacyAiMessages(token, localMsgRows) }

    // A failed list counts as empty, so the merge then keeps only local rows and deletes nothing
    // locally.
    val remoteConv = runCatching { supabaseListPrivacyAiConversations(token) }.getOrDefault(emptyList())
    val remoteMsg = runCatching { supabaseListPrivacyAiMessages(token) }.getOrDefault(emptyList())

    // A remote conversation replaces the local one only if it is newer; its version is bumped past the local one.
    val convMap = mutableMapOf<String, PrivacyAiConversation>()
    localConvRows.forEach {
        convMap[it.localId] = PrivacyAiConversation(it.localId, it.title, it.model, it.createdAtMs, it.updatedAtMs, it.deleted, it.version)
    }
    remoteConv.forEach {
        val old = convMap[it.localId]
        if (old == null || old.updatedAtMs < it.updatedAtMs) {
            // Example: local version 3 and a newer remote row at version 2 are saved as version 4,
            // so the result always outranks the local copy.
            convMap[it.localId] = PrivacyAiConversation(it.localId, it.title, it.model, it.createdAtMs, it.updatedAtMs, it.deleted, it.version.coerceAtLeast((old?.version ?: 0) + 1))
        }
    }

    // Messages are compared by creation time, the same way.
    val msgMap = mutableMapOf<String, PrivacyAiChatMessage>()
    localMsgRows.forEach {
        msgMap[it.localId] = PrivacyAiChatMessage(it.localId, it.conversationId, it.role, it.content, it.model, it.createdAtMs, it.deleted, it.version)
    }
    remoteMsg.forEach {
        val old = msgMap[it.localId]
        // On equal creation times the local message is kept.
        if (old == null || old.createdAtMs < it.createdAtMs) {
            msgMap[it.localId] = PrivacyAiChatMessage(it.localId, it.conversationId, it.role, it.content, it.model, it.createdAtMs, it.deleted, it.version.coerceAtLeast((old?.version ?: 0) + 1))
        }
    }

    // What the app saved while the sync was on the network (a rename, a removal, a new message)
    // is newer than the copy read at the start, so it is kept over the merge. The lock keeps the
    // app from saving between this reread and the save below.
    synchronized(privacyAiSnapshotLock) {
        val saved = loadPrivacyAiSnapshot(context, userId)
        saved.conversations.forEach { conv -> if ((convMap[conv.id]?.updatedAtMs ?: -1) < conv.updatedAtMs) convMap[conv.id] = conv }
        saved.messages.forEach { msg -> if ((msgMap[msg.id]?.version ?: -1) < msg.version) msgMap[msg.id] = msg }

        // The merged snapshot includes remote-only rows and rows flagged deleted, which are kept
        // rather than dropped.
        savePrivacyAiSnapshot(
            context = context,
            userId = userId,
            snapshot = PrivacyAiChatSnapshot(
                conversations = convMap.values.toList(),
                messages = msgMap.values.toList()
            )
        )
    }
}

/**
 * Each id appears once, in first-seen order; with the default merge, later entries win.
 */
private fun <T> List<T>.mergeById(idSelector: (T) -> String, merge: (old: T, incoming: T) -> T = { _, incoming -> incoming }): List<T> {
    val map = mutableMapOf<String, T>()
    forEach { map[idSelector(it)] = it }
    val result = map.toMutableMap()
    forEachIndexed { _, incoming ->
        val id = idSelector(incoming)
        val old = result[id]
        result[id] = if (old == null) incoming else merge(old, incoming)
    }
    val out = mutableListOf<T>()
    result.values.forEach { out.add(it) }
    return out
}
