/*
 * Holds a parsed set of threat signatures and answers lookups against it. fromJson reads a bundle
 * object and skips entries that are disabled, of unknown type, malformed or duplicated. The
 * constructor then builds one case-insensitive map per ThreatType. Each match method lowercases
 * its input and queries the map for its type. toJson writes the keys fromJson reads, so a cached
 * copy parses back.
 */
package com.veldevan.privacypro.data.scan

import org.json.JSONArray
import org.json.JSONObject

internal data class ThreatDefinitions(
    val version: Long,
    val updatedAtMs: Long,
    val threats: List<ThreatDef>,
) {
    /**
     * Keyed by lowercased value. When two entries share a key, associateBy keeps the later one,
     * and the other indexes behave the same way.
     */
    private val apkHashIndex: Map<String, ThreatDef> =
        threats
            .filter { it.type == ThreatType.ApkHash }
            .associateBy { it.value.lowercase() }

    private val certIndex: Map<String, ThreatDef> =
        threats
            .filter { it.type == ThreatType.SigningCert }
            .associateBy { it.value.lowercase() }

    private val packageIndex: Map<String, ThreatDef> =
        threats
            .filter { it.type == ThreatType.PackageName }
            .associateBy { it.value.lowercase() }

    /**
     * Backslashes become slashes here and in matchComponent, so both separators meet on one key.
     */
    private val componentIndex: Map<String, ThreatDef> =
        threats
            .filter { it.type == ThreatType.Component }
            .associateBy { it.value.lowercase().replace('\\', '/') }

    /** Sizes of known malicious APKs, a cheap pre-filter before hash matching. */
    private val apkSizes: Set<Long> =
        apkHashIndex.values
            .mapNotNull { it.fileSize.takeIf { s -> s > 0L } }
            .toSet()

    /**
     * Entries with file_size 0 are left out of apkSizes, so this returns false unless some hash
     * entry carries that exact positive size.
     */
    fun hasApkOfSize(size: Long): Boolean = size in apkSizes

    /** Quick check: are there any package/component signatures defined? */
    val hasComponentSignatures: Boolean get() = packageIndex.isNotEmpty() || componentIndex.isNotEmpty()

    fun matchApkHash(hash: String): ThreatDef? = apkHashIndex[hash.lowercase()]

    fun matchSigningCert(thumbprint: String): ThreatDef? = certIndex[thumbprint.lowercase()]

    fun matchPackageName(packageName: String): ThreatDef? = packageIndex[packageName.lowercase()]

    fun matchComponent(
        packageName: String,
        componentName: String,
    ): ThreatDef? {
        if (componentIndex.isEmpty()) return null
        // For example, package com.a and component com.a.Svc give the key com.a/com.a.svc.
        val key = "$packageName/$componentName".lowercase().replace('\\', '/')
        return componentIndex[key]
    }

    /** Serializes to the JSON shape read back by [fromJson]. */
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("version", version)
            put("updated_at", updatedAtMs)
            val arr = JSONArray()
            for (t in threats) arr.put(t.toJson())
            put("threats", arr)
        }

    companion object {
        /**
         * Upper bound on accepted entries; parsing stops once the list reaches it.
         */
        private const val MAX_THREATS = 50_000

        /**
         * Parse a full [ThreatDefinitions] from a bundle/cache JSON object.
         * Returns null when [json] doesn't contain a valid bundle shape.
         */
        fun fromJson(json: JSONObject): ThreatDefinitions? =
            runCatching {
                val version = json.optLong("version", 0L)
                // This return exits fromJson with null, and getOrNull turns any exception in the
                // block into null too.
                if (version <= 0L) return null
                val updatedAt = json.optLong("updated_at", 0L)
                val arr = json.optJSONArray("threats") ?: JSONArray()
                val seen = HashSet<String>()
                val result = ArrayList<ThreatDef>(arr.length())
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    if (!obj.optBoolean("enabled", true)) continue
                    val type =
                        when (obj.optString("type")) {
                            ThreatType.ApkHash.raw -> ThreatType.ApkHash
                            ThreatType.SigningCert.raw -> ThreatType.SigningCert
                            ThreatType.PackageName.raw -> ThreatType.PackageName
                            ThreatType.Component.raw -> ThreatType.Component
                            else -> continue
                        }
                    val value = obj.optString("value", "").trim()
                    if (!isValidValue(type, value)) continue
                    // The key keeps the trimmed value's case, so ABC and abc both pass here even
                    // though they share one lowercased index slot.
                    val dedupeKey = "$type:$value"
                    if (!seen.add(dedupeKey)) continue // skip exact duplicates
                    val id = obj.optString("id", dedupeKey).take(64)
                    val name = obj.optString("name", dedupeKey).ifBlank { dedupeKey }.take(120)
                    // Missing severity becomes 8, and out-of-range values are clamped, so 15 is
                    // stored as 10 and 0 as 1.
                    val severity = obj.optInt("severity", 8).coerceIn(1, 10)
                    val category = obj.optString("category", "malware").take(40)
                    val fileSize = obj.optLong("file_size", 0L).coerceAtLeast(0L)
                    result.add(
                        ThreatDef(
                            id = id,
                            type = type,
                            value = value,
                            name = name,
                            severity = severity,
                            category = category,
                            fileSize = fileSize,
                        ),
                    )
                    if (result.size >= MAX_THREATS) break
                }
                ThreatDefinitions(version, updatedAt, result)
            }.getOrNull()

        internal fun isValidValue(
            type: ThreatType,
            value: String,
        ): Boolean {
            // Every type rejects values over 256 characters before the pattern check.
            if (value.isEmpty() || value.length > 256) return false
            return when (type) {
                ThreatType.ApkHash, ThreatType.SigningCert -> Regex("[0-9a-fA-F]{64}").matches(value)
                // At least one dot is required, so com.example passes and example alone does not.
                ThreatType.PackageName -> Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+").matches(value)
                // Needs exactly one slash between a package-like part and a class part, where $
                // allows nested class names.
                ThreatType.Component -> Regex("[a-zA-Z][a-zA-Z0-9_.]*/[a-zA-Z0-9_.\$]+").matches(value)
            }
        }
    }
}
