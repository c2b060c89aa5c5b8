package com.veldevan.privacypro.data.supabase

import com.veldevan.privacypro.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * A request the backend answered with an error status; [status] lets callers tell a refusal
 * (4xx) from a server or network fault, and the message is the server's own text.
 */
class SupabaseHttpException(val status: Int, message: String) : IOException(message)

/**
 * Sends one request to the Supabase backend and returns the response body.
 * Every call carries the anon key as `apikey`; [bearer] is the user's access token, and the anon
 * key stands in for it on calls made before sign-in (GoTrue wants a Bearer either way).
 * Blocking: callers run it on Dispatchers.IO.
 */
internal fun supabaseRequest(
    method: String,
    path: String,
    bearer: String? = null,
    body: Any? = null,
    headers: Map<String, String> = emptyMap(),
): String {
    val connection = try {
        (URL(BuildConfig.SUPABASE_URL.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            doInput = true
            setRequestProperty("apikey", BuildConfig.SUPABASE_ANON_KEY)
            setRequestProperty("Authorization", "Bearer ${bearer ?: BuildConfig.SUPABASE_ANON_KEY}")
            setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
    } catch (e: IOException) {
        throw IOException("Could not reach the Privacy Pro server: ${e.message ?: e.javaClass.simpleName}", e)
    }
    try {
        val status = connection.responseCode
        // inputStream throws on error statuses, so the error body is read from errorStream instead.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val payload = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) throw SupabaseHttpException(status, supabaseErrorMessage(status, payload))
        return payload
    } catch (e: SupabaseHttpException) {
        throw e
    } catch (e: IOException) {
        throw IOException("Could not reach the Privacy Pro server: ${e.message ?: e.javaClass.simpleName}", e)
    } finally {
        connection.disconnect()
    }
}

/**
 * GoTrue, PostgREST and the edge functions each name their error text differently; the first
 * non-blank of the usual fields wins so the user sees the server's words, not a status code.
 */
private fun supabaseErrorMessage(status: Int, payload: String): String {
    val json = runCatching { JSONObject(payload) }.getOrNull()
    if (json != null) {
        for (key in listOf("error_description", "msg", "message", "error")) {
            val text = json.optString(key).trim()
            if (text.isNotEmpty() && json.opt(key) is String) return text
        }
    }
    return "The server refused the request (HTTP $status)"
}

/** Parses a body that must be a JSON object, with a readable error when it is not. */
internal fun supabaseJsonObject(payload: String): JSONObject =
    runCatching { JSONObject(payload) }.getOrElse {
        throw IOException("The server sent an unreadable answer")
    }

/** Parses a body that must be a JSON array, with a readable error when it is not. */
internal fun supabaseJsonArray(payload: String): JSONArray =
    runCatching { JSONArray(payload) }.getOrElse {
        throw IOException("The server sent an unreadable answer")
    }

/** optString that keeps JSON null as null instead of the text "null". */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key)
