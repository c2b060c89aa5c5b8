/*
 * Supplies a per-install device id plus platform, device name and OS version for the device. The
 * id lives in encrypted SharedPreferences, which prefs opens lazily and caches in a volatile
 * field. deviceId reads that id, or creates and stores a new UUID-based one when it is missing or
 * blank. The metadata functions read Build values directly and need no context.
 */
package com.veldevan.privacypro.data.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.util.UUID

/**
 * Per-install device id + human device metadata.
 * The id is stored in Android's encrypted SharedPreferences (Android Keystore-backed).
 */
object DeviceIdentity {

    private const val PREFS = "device_identity"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * There is no lock, so two threads racing on the first call may each build an instance, and
     * the last write wins.
     */
    @Volatile
    private var cachedPrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        cachedPrefs?.let { return it }
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val prefs = EncryptedSharedPreferences.create(
            PREFS,
            masterKey,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        cachedPrefs = prefs
        return prefs
    }

    fun deviceId(context: Context): String {
        val sp = prefs(context)
        // A blank stored value counts as absent and is replaced by a new id.
        sp.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = "android-${UUID.randomUUID()}"
        // apply writes in the background, but the caller gets the new id at once.
        sp.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun platform(): String = "android"

    /**
     * Human-readable device name. MODEL may already start with MANUFACTURER
     * or omit it — avoid "Samsung Samsung …" duplicates.
     */
    fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        if (model.isBlank()) return "Android device"
        return when {
            maker.isBlank() -> model
            // Example: maker "samsung" and model "Samsung SM-X" yield just "Samsung SM-X".
            model.startsWith(maker, ignoreCase = true) -> model
            else -> "$maker $model"
        }
    }

    fun osVersion(): String = "Android ${Build.VERSION.RELEASE}"
}
