package com.veldevan.privacypro.data.scan

import android.content.Context
import com.veldevan.privacypro.data.supabase.supabaseJsonObject
import com.veldevan.privacypro.data.supabase.supabaseRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Whether the scan has threat definitions to match against; Unknown until first checked. */
enum class DefinitionsAvailability { Unknown, Available, Unavailable }

/**
 * The backend publishes the definitions bundle as a public file of its storage, so no sign-in is
 * needed to download it.
 */
private const val DEFINITIONS_PATH = "/storage/v1/object/public/threat-definitions/definitions.json"

/** The installed bundle: the last download that parsed, kept until a newer version arrives. */
private fun definitionsFile(context: Context): File =
    File(context.applicationContext.filesDir, "threat_definitions.json")

/** The installed definitions, or null when none were ever downloaded (or the file is damaged). */
internal fun loadInstalledDefinitions(context: Context): ThreatDefinitions? =
    runCatching { ThreatDefinitions.fromJson(JSONObject(definitionsFile(context).readText())) }.getOrNull()

/**
 * Downloads the bundle and installs it when its version is newer than the installed one.
 * Returns true when a newer bundle was installed, false when the installed one is current;
 * throws when the server cannot be reached or sends no valid bundle.
 */
suspend fun updateThreatDefinitions(context: Context): Boolean = withContext(Dispatchers.IO) {
    val downloaded = ThreatDefinitions.fromJson(supabaseJsonObject(supabaseRequest("GET", DEFINITIONS_PATH)))
        ?: throw IllegalStateException("The server sent no valid threat definitions")
    val installed = loadInstalledDefinitions(context)
    if (installed != null && installed.version >= downloaded.version) return@withContext false
    // Written through a temporary file so a scan never reads a half-written bundle.
    val target = definitionsFile(context)
    val temp = File(target.parentFile, target.name + ".tmp")
    temp.writeText(downloaded.toJson().toString())
    temp.renameTo(target)
}

/**
 * Installed definitions count as available. With none installed yet the server is asked once,
 * and what it offers is installed, so the first scan already has them.
 */
suspend fun checkDefinitionsAvailability(context: Context): DefinitionsAvailability {
    if (loadInstalledDefinitions(context) != null) return DefinitionsAvailability.Available
    runCatching { updateThreatDefinitions(context) }
    return if (loadInstalledDefinitions(context) != null) DefinitionsAvailability.Available
    else DefinitionsAvailability.Unavailable
}
