/*
 * Sends a batch of URLs to the Google Safe Browsing v4 find endpoint and turns the reply into a
 * ReputationResult. lookup moves the work to the IO dispatcher and calls lookupUrls. lookupUrls
 * cleans and caps the URL list, builds the JSON request, adds package and signing-certificate
 * headers from signingSha1, and maps each matched URL to its distinct threat types. A blank API
 * key or no usable URLs gives Disabled, and any non-2xx status or thrown exception gives Failed.
 */
package com.veldevan.privacypro.data.threat

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.veldevan.privacypro.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Google Safe Browsing v4 client: the threat types asked for, the app's identity headers, the lookup. */
object SafeBrowsingClient {
    /** The threat types every request asks about; applyReputation and the screen read these codes. */
    val THREAT_TYPES: List<String> = listOf(
        "MALWARE",
        "SOCIAL_ENGINEERING",
        "UNWANTED_SOFTWARE",
        "POTENTIALLY_HARMFUL_APPLICATION",
    )

    /**
     * SHA-1 of the app's signing certificate as hex, for the X-Android-Cert header that an
     * Android-restricted API key checks; null when the signature cannot be read.
     */
    fun signingSha1(context: Context): String? = runCatching {
        val pm = context.packageManager
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first signer is hashed. With no signer the result is null, and the certificate
        // header is then left out.
        val first = signatures?.firstOrNull() ?: return@runCatching null
        // Each byte becomes two uppercase hex digits with no separator, so byte 0x0A becomes "0A".
        MessageDigest.getInstance("SHA-1").digest(first.toByteArray())
            .joinToString("") { "%02X".format(it) }
    }.getOrNull()

    /** Looks [urls] up off the main thread; never throws (failures come back as Failed). */
    suspend fun lookup(context: Context, urls: List<String>): ReputationResult =
        withContext(Dispatchers.IO) { lookupUrls(urls, context) }
}

/** One threatMatches:find request for up to ten of [urls]. */
internal fun lookupUrls(urls: List<String>, context: Context): ReputationResult {
    val apiKey = BuildConfig.SAFE_BROWSING_API_KEY
    // Blank and repeated URLs are dropped before the cap of ten, keeping first-seen order, so
    // ["a", "a", " ", "b"] sends two entries.
    val targets = urls.filter { it.isNotBlank() }.distinct().take(10)
    if (apiKey.isBlank() || targets.isEmpty()) return ReputationResult.Disabled
    val threatEntries = JSONArray()
    targets.forEach { threatEntries.put(JSONObject().put("url", it)) }
    val body = JSONObject()
        .put("client", JSONObject().put("clientId", "veldevan-privacypro").put("clientVersion", BuildConfig.VERSION_NAME))
        .put(
            "threatInfo",
            JSONObject()
                .put("threatTypes", JSONArray(SafeBrowsingClient.THREAT_TYPES))
                .put("platformTypes", JSONArray(listOf("ANY_PLATFORM")))
                .put("threatEntryTypes", JSONArray(listOf("URL")))
                .put("threatEntries", threatEntries),
        )
    return runCatching {
        val connection = (URL("${BuildConfig.SAFE_BROWSING_URL}?key=$apiKey")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Android-Package", context.packageName)
            SafeBrowsingClient.signingSha1(context)?.let { setRequestProperty("X-Android-Cert", it) }
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // The inputStream call throws on error statuses, so the errorStream is read instead, and
        // the body is drained before the status is checked.
        val stream = runCatching { connection.inputStream }.getOrNull() ?: connection.errorStream
        val payload = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (status !in 200..299) return@runCatching ReputationResult.Failed
        val out = mutableMapOf<String, MutableList<String>>()
        // A reply without "matches" means nothing was flagged, which gives Success with an empty
        // map.
        val matches = JSONObject(payload).optJSONArray("matches") ?: JSONArray()
        for (i in 0 until matches.length()) {
            val match = matches.optJSONObject(i) ?: continue
            val threatType = match.optString("threatType")
            val matchedUrl = match.optJSONObject("threat")?.optString("url").orEmpty()
            // Matches without a URL are skipped. Threat types are de-duplicated per URL, so two
            // MALWARE matches for one URL store it once.
            if (matchedUrl.isNotBlank()) out.getOrPut(matchedUrl) { mutableListOf() }
                .apply { if (threatType.isNotBlank() && !contains(threatType)) add(threatType) }
        }
        ReputationResult.Success(out)
    }.getOrElse { ReputationResult.Failed }
}
