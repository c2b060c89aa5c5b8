package com.veldevan.privacypro.testing

import com.veldevan.privacypro.BuildConfig
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseSignUp
import com.veldevan.privacypro.data.supabase.supabaseVerifyOtp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The stand-in server (stubs/server.py) for tests: started once per test JVM on the port of
 * BuildConfig.SUPABASE_URL, or reused when something already answers there (a developer's own
 * run of the start command). Its log goes to target/stub-server.log.
 */
object StubServer {
    private val baseUrl = BuildConfig.SUPABASE_URL.trimEnd('/')
    private var process: Process? = null

    /** Starts the server unless it is already up; waits for its "listening" line. */
    @Synchronized
    fun ensureStarted() {
        if (process?.isAlive == true || isUp()) return
        val root = File(System.getProperty("user.dir"))
        val log = File(root, "target/stub-server.log").apply { parentFile.mkdirs(); delete() }
        val started = ProcessBuilder("python3", "stubs/server.py", "--port", URL(baseUrl).port.toString())
            .directory(root)
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (log.exists() && log.readText().contains("listening on")) return
            check(started.isAlive) { "The stand-in server exited: " + log.readText() }
            Thread.sleep(50)
        }
        error("The stand-in server did not start in time: " + log.readText())
    }

    /** Forgets every user, token, row, device, grant and mail on the server. */
    fun reset() {
        ensureStarted()
        call("POST", "/__stub/reset", JSONObject())
    }

    /** The code of the newest mail the server "sent" to [email]. */
    fun latestCode(email: String): String {
        val messages = JSONObject(call("GET", "/__stub/mail?email=$email", null)).getJSONArray("messages")
        check(messages.length() > 0) { "No mail was sent to $email" }
        return messages.getJSONObject(messages.length() - 1).getString("code")
    }

    /** A confirmed account made the way a user makes one: sign-up, then the e-mailed code. */
    fun signUpConfirmed(email: String, password: String, fullName: String = "Test User"): SupabaseSession =
        runBlocking {
            runCatching { supabaseSignUp(email, password, fullName) }
            supabaseVerifyOtp(email, latestCode(email), "signup")
        }

    /** Grants server premium to [email] the way the stand-in's admin would; nothing else does. */
    fun grantPremium(email: String, planTier: String) {
        call("POST", "/__stub/admin/premium", JSONObject().put("email", email).put("plan_tier", planTier))
    }

    /** Puts [url] on the Safe Browsing stand-in's list of flagged URLs under [threatType]. */
    fun flagUnsafeUrl(url: String, threatType: String) {
        ensureStarted()
        call("POST", "/__stub/safebrowsing/flag", JSONObject().put("url", url).put("threatType", threatType))
    }

    /** Publishes one more threat definition the way the backend's admin would (a new bundle version). */
    fun addThreatDefinition(type: String, value: String, name: String, category: String = "malware") {
        ensureStarted()
        call("POST", "/__stub/admin/threat-definitions", JSONObject().put("type", type).put("value", value).put("name", name).put("category", category))
    }

    /** What Google's or Facebook's sign-in would hand the app for [email]: {"id_token", "access_token"}. */
    fun oauthToken(provider: String, email: String, name: String): JSONObject =
        JSONObject(call("POST", "/__stub/oauth/token", JSONObject().put("provider", provider).put("email", email).put("name", name)))

    private fun isUp(): Boolean = runCatching { call("GET", "/__stub/health", null); true }.getOrDefault(false)

    private fun call(method: String, path: String, body: JSONObject?): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 2_000
        connection.readTimeout = 10_000
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        try {
            check(connection.responseCode in 200..299) { "$method $path: HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
