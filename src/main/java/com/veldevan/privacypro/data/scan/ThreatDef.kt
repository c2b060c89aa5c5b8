package com.veldevan.privacypro.data.scan

import org.json.JSONObject

/**
 * One signature of the threat definitions: [value] is matched against an installed app according
 * to [type]; [fileSize] is the APK size for hash signatures (0 when unknown).
 */
internal data class ThreatDef(
    val id: String,
    val type: ThreatType,
    val value: String,
    val name: String,
    val severity: Int,
    val category: String,
    val fileSize: Long,
) {
    /** Writes the keys [ThreatDefinitions.fromJson] reads, so a cached bundle parses back the same. */
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("type", type.raw)
            put("value", value)
            put("name", name)
            put("severity", severity)
            put("category", category)
            put("file_size", fileSize)
        }
}
