package com.veldevan.privacypro.data.supabase

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Premium as the server sees it; [planTier] is "lifetime", "monthly" or "yearly" when premium.
 */
data class ServerPremiumStatus(
    val isPremium: Boolean,
    val planTier: String?,
)

/** Calls the edge function [name] as the signed-in user and returns its JSON answer. */
private fun callFunction(accessToken: String, name: String, body: JSONObject): JSONObject =
    supabaseJsonObject(supabaseRequest("POST", "/functions/v1/$name", bearer = accessToken, body = body))

/** The session the device and premium calls act for; they make no sense signed out. */
private suspend fun requireSession(context: Context): SupabaseSession =
    supabaseGetValidSession(context) ?: throw IllegalStateException("Sign in to manage your devices")

/**
 * Registers this device on the account (or refreshes its entry). The server enforces the device
 * limit: a device past it comes back with status "limit_reached" and no slot.
 */
suspend fun registerDeviceOnServer(
    context: Context,
    deviceId: String,
    platform: String,
    deviceName: String,
    osVersion: String,
    appVersion: String,
): DeviceRegistration = withContext(Dispatchers.IO) {
    val session = requireSession(context)
    val body = JSONObject()
        .put("device_id", deviceId)
        .put("platform", platform)
        .put("device_name", deviceName)
        .put("os_version", osVersion)
        .put("app_version", appVersion)
    val r = callFunction(session.accessToken, "register-device", body)
    DeviceRegistration(
        status = r.optString("status"),
        slot = r.stringOrNull("slot"),
        deviceCount = r.optInt("device_count"),
        extraDevices = r.optInt("extra_devices"),
        discountPercent = r.optInt("discount_percent"),
        maxDevices = r.optInt("max_devices"),
        message = r.stringOrNull("message"),
    )
}

/** The devices registered on the signed-in account. */
suspend fun fetchAccountDevices(context: Context): List<AccountDevice> = withContext(Dispatchers.IO) {
    val session = requireSession(context)
    val devices = callFunction(session.accessToken, "account-devices", JSONObject()).optJSONArray("devices")
        ?: JSONArray()
    (0 until devices.length()).mapNotNull { i ->
        val d = devices.optJSONObject(i) ?: return@mapNotNull null
        AccountDevice(
            id = d.optLong("id"),
            deviceId = d.optString("device_id"),
            platform = d.optString("platform"),
            deviceName = d.stringOrNull("device_name"),
            osVersion = d.stringOrNull("os_version"),
            appVersion = d.stringOrNull("app_version"),
            slot = d.stringOrNull("slot") ?: "base",
            lastSeenAt = d.stringOrNull("last_seen_at"),
        )
    }
}

/**
 * Removes a device from the signed-in account, freeing its slot. False when it could not be
 * removed; the callers only show a notice, so the failure reason is not passed on.
 */
suspend fun removeAccountDevice(context: Context, deviceId: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val session = requireSession(context)
        callFunction(session.accessToken, "remove-device", JSONObject().put("device_id", deviceId))
            .optBoolean("removed", false)
    } catch (e: IOException) {
        false
    } catch (e: IllegalStateException) {
        false
    }
}

/** Premium as the server records it; null when signed out or the server cannot be asked. */
suspend fun fetchServerPremiumStatus(context: Context): ServerPremiumStatus? = withContext(Dispatchers.IO) {
    val session = supabaseGetValidSession(context) ?: return@withContext null
    try {
        val r = callFunction(session.accessToken, "premium-status", JSONObject())
        ServerPremiumStatus(
            isPremium = r.optBoolean("is_premium", false),
            planTier = r.stringOrNull("plan_tier")?.takeIf { it.isNotBlank() },
        )
    } catch (e: IOException) {
        null
    }
}

/**
 * Asks the Privacy AI edge function for a reply to [message], given the earlier turns and a short
 * privacy summary of this device. Throws with the server's message when it declines.
 */
suspend fun supabasePrivacyAiChat(
    accessToken: String,
    model: String,
    message: String,
    contextSummary: String,
    history: List<EdgeChatMessage>,
): String = withContext(Dispatchers.IO) {
    val turns = JSONArray()
    history.forEach { turns.put(JSONObject().put("role", it.role).put("content", it.content)) }
    val body = JSONObject()
        .put("model", model)
        .put("message", message)
        .put("context", contextSummary)
        .put("history", turns)
    callFunction(accessToken, "privacy-ai-chat", body).stringOrNull("reply")?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("Privacy AI sent an empty reply")
}
