/*
 * Keeps time-based one-time-password accounts as otpauth URI strings in one encrypted string set
 * under the key "items", turns them into OtpAccount values, and computes their current codes.
 * Every read, add and remove goes through otpPrefs and reparses the stored strings with
 * parseOtpAuthUri, whose id decides identity for loading and deletion. Imported text (JSON, CSV or
 * one URI per line, chosen by detectAndParse) becomes a list of URIs. addOtpUri or addOtpUriList
 * then validates, stores and pushes that list to vault sync on a background coroutine. Export runs
 * the other way through exportAccountsToCsv and buildOtpUri, and issuerToDomain maps issuer names
 * to domains for favicon URLs.
 */
package com.veldevan.privacypro.data.otp

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.veldevan.privacypro.data.vault.vaultSyncPushOneOtp
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** OTP URI: reject non-otpauth / malformed payloads before touching Base32 or HMAC. */
fun parseOtpAuthUri(uriString: String): OtpAccount? {
    val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return null
    if (uri.scheme != "otpauth") return null
    if (uri.host != "totp") return null

    // A URI with no path has no label and is rejected. The leading slash is dropped and the rest
    // is URL-decoded; when decoding throws, for example on a '%' not followed by two hex digits,
    // the undecoded text is kept instead of failing the whole URI.
    val path = uri.encodedPath ?: return null
    val label = path.removePrefix("/").let { raw ->
        // A '+' in a path is a plus sign, not a space.
        runCatching { java.net.URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8") }.getOrElse { raw }
    }
    val issuerParam = uri.getQueryParameter("issuer")
    // The secret is the only required parameter; a URI without it returns null even when
    // everything else is present.
    val secret = uri.getQueryParameter("secret") ?: return null
    // A missing or non-integer digits or period falls back to 6 or 30, so digits=abc gives 6.
    // Values are not range-checked here; generateTotp clamps them when a code is computed.
    val digits = uri.getQueryParameter("digits")?.toIntOrNull() ?: 6
    val period = uri.getQueryParameter("period")?.toIntOrNull() ?: 30

    // The label splits at the first colon only: "Example:user1" gives issuer "Example" and account
    // "user1". A label without a colon is all account and leaves the label issuer empty.
    val parts = label.split(":", limit = 2)
    val issuerFromLabel = if (parts.size == 2) parts[0].trim() else ""
    val account = if (parts.size == 2) parts[1].trim() else label.trim()

    // The issuer query parameter wins over the label prefix whenever it is present, even when
    // empty, because only null falls back; an empty value then becomes "Account" through ifBlank.
    val issuer = issuerParam ?: issuerFromLabel
    // The id joins issuer, account, secret, digits and period with '|'. For issuer "Example",
    // account "user1", secret "JBSWY3DP" and default settings it is "Example|user1|JBSWY3DP|6|30".
    // URIs that differ only in encoding or parameter order give the same id, which loadOtpAccounts
    // and removeOtpAccount rely on. The account part is taken before the "user" default is
    // applied, so a blank account leaves an empty field in the id.
    val id = "${issuer.ifBlank { "Account" }}|$account|$secret|$digits|$period"
    return OtpAccount(
        id = id,
        issuer = issuer.ifBlank { "Account" },
        label = account.ifBlank { "user" },
        secretBase32 = secret,
        digits = digits,
        periodSeconds = period
    )
}

/**
 * Opens the EncryptedSharedPreferences file "otp_accounts" with a master key created in, or loaded
 * from, the Android Keystore. Key names use deterministic AES256-SIV so one name always maps to
 * the same encrypted entry, and values use AES256-GCM. Every reader and writer below calls this
 * afresh and uses only the "items" string set.
 */
fun otpPrefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
    "otp_accounts",
    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
    context,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
)

fun loadOtpUris(context: Context): Set<String> {
    val prefs = otpPrefs(context)
    // Returns the raw stored URI strings, or an empty set before anything was saved. The set's
    // iteration order is not defined, so callers that need a stable order must sort it themselves.
    return prefs.getStringSet("items", emptySet()) ?: emptySet()
}

/**
 * Stored strings that no longer parse are dropped silently. When several stored URIs yield the
 * same id, only the first in the set's iteration order is kept.
 */
fun loadOtpAccounts(context: Context): List<OtpAccount> =
    loadOtpUris(context).mapNotNull { parseOtpAuthUri(it) }
        .distinctBy { it.id }

/* ------------------------------------------------------------------ TOTP */

/* RFC 4648 Base32 decode; padding, spaces and unknown characters are skipped. */
private fun base32Decode(input: String): ByteArray {
    // Uppercasing with Locale.US lets lowercase seeds decode. Padding '=' and spaces are removed
    // up front, and any other character outside the alphabet, such as '0', '1', '8' or '-', is
    // skipped inside the loop.
    val clean = input.uppercase(Locale.US).replace("=", "").replace(" ", "")
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val out = ArrayList<Byte>()
    // buffer collects 5 bits per character, and bits counts how many of its low bits are not yet
    // emitted. Older bits shift off the top of the Int without effect, because only the low bits+8
    // positions are ever read and the result is masked with 0xff.
    var buffer = 0
    var bits = 0
    for (c in clean) {
        val value = alphabet.indexOf(c)
        if (value < 0) continue
        buffer = (buffer shl 5) or value
        bits += 5
        // A byte is emitted whenever at least 8 bits are pending. Trace for "MZXW6" (values 12,
        // 25, 23, 22, 30): after M and Z there are 10 bits, 0x66 is emitted and 2 remain. X brings
        // 7 bits, W brings 12 and emits 0x6f, and the final 6 brings 9 and emits 0x6f again. The
        // result is "foo", and the single leftover bit is dropped.
        if (bits >= 8) {
            bits -= 8
            out.add(((buffer shr bits) and 0xff).toByte())
        }
    }
    // Input made only of padding or unknown characters returns an empty array, which generateTotp
    // treats as an unusable secret.
    return out.toByteArray()
}

/* HOTP (RFC 4226) with HMAC-SHA1 and dynamic truncation. */
private fun hotp(secret: ByteArray, counter: Long, digits: Int): String {
    // The counter is written as 8 big-endian bytes, so counter 1 becomes seven zero bytes followed
    // by 01.
    val msg = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(counter).array()
    // A new Mac is created on each call, so calls share no state. SecretKeySpec throws on an empty
    // key, which is why generateTotp rejects empty keys first and also wraps this call.
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(secret, "HmacSHA1"))
    val hash = mac.doFinal(msg)
    // The low nibble of the last byte of the 20-byte SHA-1 result picks an offset from 0 to 15, so
    // offset + 3 is at most 18 and all four reads stay inside the hash.
    val offset = hash.last().toInt() and 0xf
    // Masking the first byte with 0x7f clears the sign bit and gives a non-negative 31-bit value.
    // The other bytes are masked with 0xff so that Kotlin's signed bytes do not sign-extend into
    // the upper bits.
    val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
        ((hash[offset + 1].toInt() and 0xff) shl 16) or
        ((hash[offset + 2].toInt() and 0xff) shl 8) or
        (hash[offset + 3].toInt() and 0xff)
    // mod becomes 10 to the power of digits. Callers pass 6 to 8, so mod is at most 100000000 and
    // fits an Int. Example: binary 1284755224 with 6 digits gives 1284755224 % 1000000 = 755224,
    // and a remainder of 5 is padded to "000005".
    var mod = 1
    repeat(digits) { mod *= 10 }
    return (binary % mod).toString().padStart(digits, '0')
}

/** Current TOTP code for [account] at [timeMs], or null if the secret can't be used. */
fun generateTotp(account: OtpAccount, timeMs: Long): String? {
    // A period of 0 or less becomes 1, so the division below cannot throw. Digits outside 6..8 are
    // clamped, so a stored 4 gives 6-digit codes and a stored 10 gives 8-digit codes.
    val period = account.periodSeconds.coerceAtLeast(1)
    val digits = account.digits.coerceIn(6, 8)
    val key = base32Decode(account.secretBase32)
    // A secret that decodes to no bytes yields null rather than a code.
    if (key.isEmpty()) return null
    // The counter is the number of whole periods since the Unix epoch. timeMs 59000 with period 30
    // gives 59 / 30 = 1, and 60000 gives 2, so the code changes exactly at multiples of the
    // period. Any exception from the HMAC provider also becomes null.
    val counter = timeMs / 1000L / period
    return runCatching { hotp(key, counter, digits) }.getOrNull()
}

/**
 * Replaces the whole stored set with items. Repeated strings collapse into one, nothing is
 * validated, and nothing is pushed to vault sync, unlike the add and remove functions. apply()
 * updates the in-memory preferences at once and writes to disk asynchronously.
 */
fun saveOtpAccounts(context: Context, items: List<String>) {
    val prefs = otpPrefs(context)
    prefs.edit().putStringSet("items", items.toSet()).apply()
}

/**
 * Removes one OTP row (TOTP seed + labels) by stable [OtpAccount.id].
 */
fun removeOtpAccount(context: Context, id: String) {
    val prefs = otpPrefs(context)
    val current = prefs.getStringSet("items", emptySet()) ?: emptySet()
    // removed keeps the first stored account with this id, so the deletion can be pushed to sync
    // with that account's details.
    val removed = current.mapNotNull { uri ->
        parseOtpAuthUri(uri)?.takeIf { it.id == id }
    }.firstOrNull()
    // Every stored URI whose parsed id matches is dropped, so stored duplicates that share the id
    // all go at once. Strings that fail to parse have a null id and are kept. An unknown id
    // rewrites the same set and pushes nothing.
    val next = current.filter { parseOtpAuthUri(it)?.id != id }.toSet()
    prefs.edit().putStringSet("items", next).apply()
    // Push the deletion to vault sync in the background.
    if (removed != null) {
        // The push runs on Dispatchers.IO in a fresh scope tied to no lifecycle, after the local
        // write. The true argument marks the record as deleted, and runCatching swallows any sync
        // failure, so the local removal stands either way.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOneOtp(context, removed, true) }
        }
    }
}

fun addOtpUri(context: Context, uriString: String): Boolean {
    // The string is validated before storage is opened, so an unparseable string returns false
    // without touching preferences.
    val acct = parseOtpAuthUri(uriString) ?: return false
    val prefs = otpPrefs(context)
    // The set returned by getStringSet must not be modified directly, hence the mutable copy that
    // is written back whole.
    val set = (prefs.getStringSet("items", emptySet()) ?: emptySet()).toMutableSet()
    // Duplicates are detected by exact string. The same account written with different encoding or
    // parameter order is therefore stored twice, and loadOtpAccounts later collapses such pairs by
    // id.
    val changed = set.add(uriString)
    if (changed) {
        // The write and the push happen only on a real insertion. The false flag marks the pushed
        // record as not deleted, and a failed push leaves the stored entry in place.
        prefs.edit().putStringSet("items", set).apply()
        // Push the new OTP record to vault sync in the background.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { vaultSyncPushOneOtp(context, acct, false) }
        }
    }
    // True only when this exact string was not stored before.
    return changed
}

/**
 * Bulk-add OTP URIs:
 * one read of the set, one write — same validation and (best-effort) sync as [addOtpUri].
 */
fun addOtpUriList(context: Context, uris: List<String>): Int {
    val prefs = otpPrefs(context)
    val set = (prefs.getStringSet("items", emptySet()) ?: emptySet()).toMutableSet()
    // added counts only the strings actually inserted. An invalid entry, one already stored, or a
    // repeat later in the same list is not counted, so the list [u1, u1, bad] on an empty store
    // returns 1.
    var added = 0
    val newAccounts = mutableListOf<OtpAccount>()
    for (u in uris) {
        val acct = parseOtpAuthUri(u) ?: continue
        if (set.add(u)) {
            added++
            newAccounts.add(acct)
        }
    }
    // Nothing is written or pushed when no string was added.
    if (added > 0) {
        prefs.edit().putStringSet("items", set).apply()
        // Best-effort background push — does not block the import flow.
        CoroutineScope(Dispatchers.IO).launch {
            // Accounts are pushed one after another in a single coroutine, each inside its own
            // runCatching, so one failed push does not stop the rest.
            newAccounts.forEach { acct ->
                runCatching { vaultSyncPushOneOtp(context, acct, false) }
            }
        }
    }
    return added
}

/* ------------------------------------------------------------------ CSV */

/**
 * Parse a CSV / spreadsheet export into otpauth URIs.
 * The first row is treated as a header when it names a secret or URI column.
 * Columns recognized (case-insensitive):
 *  - secret     : "secret" / "seed" / anything containing "secret"
 *  - issuer     : "issuer" / "service" / "website" / "site", then "name" / "title"
 *  - label      : "label" / "account" / "username" / "account_name", then "login" / "user"
 *  - digits     : anything containing "digit"
 *  - period     : anything containing "period" or "interval"
 *  - uri        : "uri" / "url" / "totp" / anything containing "otpauth"
 */
fun parseCsvToOtpUris(csvString: String): List<String> {
    // A leading byte order mark is removed before trimming. trim does not remove it, and it would
    // otherwise stick to the first header cell and break header matching.
    val text = csvString.let {
        if (it.isNotEmpty() && it[0] == '\uFEFF') it.substring(1) else it
    }.trim()
    if (text.isBlank()) return emptyList()
    // Lines are trimmed and blank lines dropped, so CRLF endings and empty rows between records
    // make no difference.
    val allLines = text.lineSequence().map { it.trim() }.filterNot { it.isBlank() }.toList()
    if (allLines.isEmpty()) return emptyList()

    // Detect header
    val first = allLines.first()
    // Header cells are lowercased and matched by exact name or by substring in the branches below.
    val firstCells = csvSplitFields(first).map { it.lowercase().trim() }
    var ixSecret = -1; var ixIssuer = -1; var ixLabel = -1
    var ixDigits = -1; var ixPeriod = -1; var ixUri = -1
    var ixLogin = -1; var ixName = -1
    // when tests its branches in order, so each cell takes the first role it matches:
    // "otp_secret_issuer" counts as secret, not issuer. If two cells match the same role, the
    // later column wins because the index is overwritten.
    firstCells.forEachIndexed { i, h ->
        when {
            h == "secret" || h == "seed" || h.contains("secret") || h.contains("otp_secret") -> ixSecret = i
            h == "issuer" || h.contains("issuer") || h == "service" || h == "website" || h == "site" -> ixIssuer = i
            h == "label" || h == "account" || h == "username" || h == "account_name" -> ixLabel = i
            h == "login" || h == "user" -> ixLogin = i
            h == "name" || h == "title" -> ixName = i
            h == "digits" || h.contains("digit") -> ixDigits = i
            h == "period" || h.contains("period") || h.contains("interval") -> ixPeriod = i
            h == "totp" || h == "otpauth" || h == "uri" || h == "url" || h.contains("otpauth") -> ixUri = i
        }
    }
    // The first row is dropped as a header only when a secret or URI column was found. Without
    // one, both indexes stay -1, so every row lacks both a URI and a secret and is skipped, and
    // the result is empty.
    val hasHeader = ixSecret >= 0 || ixUri >= 0
    val dataLines = if (hasHeader) allLines.drop(1) else allLines

    val out = mutableListOf<String>()
    for (line in dataLines) {
        val cells = csvSplitFields(line)
        if (cells.isEmpty()) continue
        // Prefer URI when present
        val uriCandidate = if (ixUri in cells.indices) cells[ixUri].trim() else ""
        if (uriCandidate.startsWith("otpauth://", ignoreCase = true)) {
            if (parseOtpAuthUri(uriCandidate) != null) { out += uriCandidate; continue }
        }
        val secretRaw = if (ixSecret in cells.indices) cells[ixSecret] else ""
        // The secret is uppercased and its spaces removed, so "jbsw y3dp" becomes "JBSWY3DP". A
        // row whose secret ends up empty is skipped.
        val secret = secretRaw.uppercase().filter { it != ' ' }
        if (secret.isBlank()) continue

        // Issuer column first, then the name/title column.
        val issuer =
            when {
                // A blank cell in the issuer column does not fall through to the name column,
                // because only the column's existence is tested.
                ixIssuer in cells.indices -> cells[ixIssuer].trim()
                ixName   in cells.indices -> cells[ixName].trim()
                else -> ""
            }
        // Label column first, then the login/user column.
        val label =
            when {
                // "user" is used only when neither a label nor a login column exists. An existing
                // but empty cell gives a blank label, which pathLabel below also turns into "user".
                ixLabel in cells.indices -> cells[ixLabel].trim()
                ixLogin in cells.indices -> cells[ixLogin].trim()
                else -> "user"
            }
        // Cells that are missing or not integers fall back to 6 digits and a 30-second period.
        val digits = (if (ixDigits in cells.indices) cells[ixDigits].toIntOrNull() else null) ?: 6
        val period = (if (ixPeriod in cells.indices) cells[ixPeriod].toIntOrNull() else null) ?: 30
        // Blank issuers and labels get the placeholders "Account" and "user" in the path. The
        // issuer query parameter, though, is added only for a real issuer.
        val pathIssuer = if (issuer.isBlank()) "Account" else issuer
        val pathLabel = if (label.isBlank()) "user" else label
        val sb = StringBuilder()
        sb.append("otpauth://totp/")
        sb.append(Uri.encode(pathIssuer))
        sb.append(':')
        sb.append(Uri.encode(pathLabel))
        sb.append("?secret=").append(Uri.encode(secret))
        if (issuer.isNotBlank()) sb.append("&issuer=").append(Uri.encode(issuer))
        // Digits and period are written only when they differ from 6 and 30, the defaults
        // parseOtpAuthUri fills in anyway.
        if (digits != 6) sb.append("&digits=").append(digits)
        if (period != 30) sb.append("&period=").append(period)
        val built = sb.toString()
        // Each built URI goes through parseOtpAuthUri once more and is kept only if it parses.
        if (parseOtpAuthUri(built) != null) out += built
    }
    return out
}

/* Small quoted-CSV cell splitter. */
private fun csvSplitFields(line: String): List<String> {
    // Splits one line on commas outside double quotes. Inside quotes, a doubled quote yields one
    // literal quote and a single quote ends quoting. Outside quotes, a quote starts quoting, even
    // in mid-field, and is itself dropped. Example: a,"b,""c""",d gives the cells a, then b,"c",
    // then d.
    val out = mutableListOf<String>()
    val sb = StringBuilder()
    var inQuote = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            inQuote && c == '"' -> {
                if (i + 1 < line.length && line[i + 1] == '"') { sb.append('"'); i += 2; continue }
                inQuote = false; i++
            }
            c == '"' -> { inQuote = true; i++ }
            !inQuote && c == ',' -> { out += sb.toString(); sb.setLength(0); i++ }
            else -> { sb.append(c); i++ }
        }
    }
    // The last field is always appended, so an empty line gives one empty cell and a trailing
    // comma gives a final empty cell. All cells are trimmed, including spaces that sat inside
    // quotes.
    out += sb.toString()
    return out.map { it.trim() }
}

/* ------------------------------------------------------------------ JSON */

/**
 * Parse JSON exports into otpauth URIs. Reads the top-level "items", "encrypted"
 * or "entries" array (or a bare array) and takes each entry's URI or secret fields.
 */
fun parseJsonToOtpUris(jsonString: String): List<String> {
    // The byte order mark is stripped here as well, because this parser is also called directly
    // and not only through detectAndParse.
    val text = jsonString.let {
        if (it.isNotEmpty() && it[0] == '\uFEFF') it.substring(1) else it
    }.trim()
    if (text.isBlank()) return emptyList()
    // A bare top-level array is wrapped as an object under "items", so both shapes go through the
    // same lookup. Text that org.json cannot parse as an object or array returns an empty list.
    val root = runCatching {
        if (text.startsWith("[")) org.json.JSONObject().apply { put("items", org.json.JSONArray(text)) }
        else org.json.JSONObject(text)
    }.getOrNull() ?: return emptyList()

    val out = mutableListOf<String>()
    // getJSONArray throws when the key is missing or not an array, so each lookup is wrapped and
    // the next key is tried: "items", then "encrypted", then "entries". If none holds an array,
    // the result is empty.
    val items: org.json.JSONArray? =
        root.runCatching { getJSONArray("items") }.getOrNull()
            ?: root.runCatching { getJSONArray("encrypted") }.getOrNull()
            ?: root.runCatching { getJSONArray("entries") }.getOrNull()
    items ?: return emptyList()
    var idx = 0
    while (idx < items.length()) {
        // Entries that are not JSON objects are skipped. idx is advanced before the null check, so
        // continue cannot repeat the same index.
        val obj: org.json.JSONObject? = items.runCatching { getJSONObject(idx) }.getOrNull()
        idx++
        if (obj == null) continue
        /* The OTP URI may sit at `login.totp`, `totp` or `uri`. */
        val explicitUri =
            obj.runCatching { optJSONObject("login")?.optString("totp") }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: obj.runCatching { optString("totp") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                ?: obj.runCatching { optString("uri") }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
        // The first non-blank URI found is used only if it parses, and later locations are not
        // tried after it. An invalid login.totp therefore falls straight through to the secret
        // fields.
        val candidateUri = explicitUri?.takeIf { parseOtpAuthUri(it) != null }
        if (candidateUri != null) { out += candidateUri; continue }

        /* Find the TOTP seed: top-level `secret`, then `login.secret`. */
        val secret = obj.runCatching { optString("secret") }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: obj.runCatching { optJSONObject("login")?.optString("secret") }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: continue
        // Issuer comes from "issuer", then "service", then login.issuer, with the first non-blank
        // value winning. An empty result becomes "Account" in the path, with no issuer parameter.
        val issuer = (obj.runCatching { optString("issuer") }.getOrNull() ?: "")
            .ifBlank { obj.runCatching { optString("service") }.getOrNull() ?: "" }
            .ifBlank { obj.runCatching { optJSONObject("login")?.optString("issuer") }.getOrNull() ?: "" }
        // The label tries "label", "username", "login" and login.username in that order. A blank
        // result falls back to "user" below.
        val label = (obj.runCatching { optString("label") }.getOrNull() ?: "")
            .ifBlank { obj.runCatching { optString("username") }.getOrNull() ?: "" }
            .ifBlank { obj.runCatching { opt("login") as? String }.getOrNull() ?: "" }
            .ifBlank { obj.runCatching { optJSONObject("login")?.optString("username") }.getOrNull() ?: "" }
        // optInt returns the default when the key is missing and converts numeric strings, so "8"
        // gives 8 and "abc" gives 6.
        val digits = obj.runCatching { optInt("digits", 6) }.getOrNull() ?: 6
        val period = obj.runCatching { optInt("period", 30) }.getOrNull() ?: 30
        val pathLabel = if (label.isBlank()) "user" else label
        val sb = StringBuilder()
        sb.append("otpauth://totp/")
        sb.append(Uri.encode(if (issuer.isBlank()) "Account" else issuer))
        sb.append(':').append(Uri.encode(pathLabel))
        // The secret is uppercased and trimmed, but inner spaces stay and are encoded as %20.
        // getQueryParameter turns them back into spaces, and base32Decode strips them when a code
        // is computed.
        sb.append("?secret=").append(Uri.encode(secret.uppercase().trim()))
        if (issuer.isNotBlank()) sb.append("&issuer=").append(Uri.encode(issuer))
        if (digits != 6) sb.append("&digits=").append(digits)
        if (period != 30) sb.append("&period=").append(period)
        val built = sb.toString()
        // As in the CSV path, a built URI is kept only if parseOtpAuthUri accepts it.
        if (parseOtpAuthUri(built) != null) out += built
    }
    return out
}

/* ------------------------------------------------------------------ multi-line helpers */

/** One otpauth:// URI per line. Non-otpauth lines are skipped. */
fun parseMultilineUris(text: String): List<String> {
    // Each line is trimmed, and the case-insensitive prefix test filters cheaply before the full
    // parse. Lines in any other form are dropped without error, so blank text gives an empty list.
    return text.lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("otpauth://", ignoreCase = true) && parseOtpAuthUri(it) != null }
        .toList()
}

/** Auto-detect format and parse. Tries JSON → CSV → multiline. */
fun detectAndParse(text: String): List<String> {
    /* Skip BOM first so JSON starting `{` after the UTF-8 BOM still parses. */
    val stripped = text.let { if (it.isNotEmpty() && it[0] == '\uFEFF') it.substring(1) else it }.trim()
    // Each parser runs only when the text's shape fits, and the first non-empty result wins. A
    // JSON file with no usable entries therefore still gets the later attempts.
    if (stripped.isBlank()) return emptyList()
    if (stripped.startsWith("{") || stripped.startsWith("[")) {
        val json = parseJsonToOtpUris(stripped)
        if (json.isNotEmpty()) return json
    }
    // The CSV attempt needs a comma and a header keyword in the first line, matched
    // case-insensitively. "seed" or "name" alone do not count here, although parseCsvToOtpUris
    // recognizes them.
    val firstLine = stripped.lineSequence().firstOrNull().orEmpty()
    if (firstLine.contains(',') && (firstLine.contains("secret", true) ||
            firstLine.contains("issuer", true) || firstLine.contains("label", true) ||
            firstLine.contains("otpauth", true))) {
        val csv = parseCsvToOtpUris(stripped)
        if (csv.isNotEmpty()) return csv
    }
    val lines = parseMultilineUris(stripped)
    if (lines.isNotEmpty()) return lines
    // Fall back: try CSV anyway in case the file has no obvious marker.
    val csv = parseCsvToOtpUris(stripped)
    if (csv.isNotEmpty()) return csv
    // Text starting with a bracket was already tried and other text cannot form a JSON object, so
    // this returns empty when no parser found anything, and that empty list is the overall result.
    return parseJsonToOtpUris(stripped)
}

/**
 * Render every account in the vault as a CSV that this app's [parseCsvToOtpUris]
 * can re-import.
 */
fun exportAccountsToCsv(context: Context): String {
    // Accounts come from loadOtpAccounts, so unparseable strings are left out and accounts with
    // the same id appear once. Row order follows the stored set.
    val items = loadOtpAccounts(context)
    val sb = StringBuilder()
    // Every header name matches parseCsvToOtpUris's header rules, so the file re-imports into the
    // same columns. Digits and period are always written, even at their defaults. The result holds
    // every secret as plain Base32 text.
    sb.append("issuer,label,secret,digits,period\n")
    items.forEach { a ->
        sb.append(csvEscape(a.issuer)).append(',')
        sb.append(csvEscape(a.label)).append(',')
        sb.append(csvEscape(a.secretBase32)).append(',')
        sb.append(a.digits).append(',')
        sb.append(a.periodSeconds).append('\n')
    }
    return sb.toString()
}

private fun csvEscape(field: String): String {
    // Quotes are added only when the field holds a comma, quote, CR or LF. Doubling quotes changes
    // nothing in fields that need no quoting, because those contain no quote. Examples: a,b
    // becomes "a,b", and say "hi" becomes "say ""hi""".
    val needsQuoting = field.contains(',') || field.contains('"') || field.contains('\n') || field.contains('\r')
    val inner = field.replace("\"", "\"\"")
    return if (needsQuoting) "\"$inner\"" else inner
}

/** Timestamped CSV filename for "Export to CSV". */
fun exportAccountsFilename(): String {
    // Locale.US keeps the digits ASCII whatever the device language. The timestamp uses the
    // device's local time at one-second resolution, so two exports in the same second get the same
    // name.
    val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        .format(java.util.Date())
    return "privacypro_otp_$ts.csv"
}

/** Build an otpauth:// URI from a stored account. */
fun buildOtpUri(a: OtpAccount): String {
    val sb = StringBuilder()
    sb.append("otpauth://totp/")
    sb.append(Uri.encode(a.issuer)).append(':').append(Uri.encode(a.label))
    sb.append("?secret=").append(Uri.encode(a.secretBase32))
    sb.append("&issuer=").append(Uri.encode(a.issuer))
    if (a.digits != 6) sb.append("&digits=").append(a.digits)
    if (a.periodSeconds != 30) sb.append("&period=").append(a.periodSeconds)
    return sb.toString()
}

/* ------------------------------------------------------------------ URI ↔ SAF */

/** Read the whole content URI as UTF-8 text; null if it can't be opened or read. */
fun readContentUriText(context: Context, uri: Uri): String? {
    // A null stream from openInputStream gives null through ?.use. Any exception from the resolver
    // or the read, such as a missing file or a denied permission, also becomes null. The whole
    // stream is read into memory and decoded as UTF-8, with malformed bytes replaced rather than
    // rejected. A byte order mark survives and is removed later by the parsers.
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readBytes()
            String(bytes, Charsets.UTF_8)
        }
    }.getOrNull()
}

/* ------------------------------------------------------------------ issuer logos */

private fun issuerClean(raw: String): String {
    // Lowercases the name and turns every character except ASCII letters, digits, '&', space, '+',
    // '-', apostrophe and '.' into a space. Runs of whitespace then collapse to one space and the
    // ends are trimmed. Example: "Example, Inc." becomes "example inc.". Letters outside a-z,
    // accented ones included, also become spaces.
    val s = raw.lowercase()
    val spaced = s.replace(Regex("[^a-z0-9& +\\-'.]"), " ")
    return spaced.replace(Regex("\\s+"), " ").trim()
}

/**
 * Keys must already be in the form issuerClean produces: lowercase, single spaces, no stripped
 * characters. Other keys can never match. When a key is listed more than once, hashMapOf keeps the
 * value from its last pair, so a change must be made at the key's last occurrence to take effect.
 * The map is private and never modified after creation.
 */
private val IssuerToDomain: HashMap<String, String> = hashMapOf(
    "google" to "google.com", "gmail" to "google.com", "workspace" to "google.com",
    "microsoft" to "microsoft.com", "outlook" to "outlook.com", "office365" to "microsoft.com",
    "office 365" to "microsoft.com",
    "github" to "github.com", "gitlab" to "gitlab.com", "bitbucket" to "bitbucket.org",
    "amazon" to "amazon.com", "aws" to "aws.amazon.com", "amazon web services" to "aws.amazon.com",
    "facebook" to "facebook.com", "meta" to "facebook.com",
    "instagram" to "instagram.com",
    "twitter" to "twitter.com", "x" to "twitter.com",
    "linkedin" to "linkedin.com",
    "reddit" to "reddit.com",
    "discord" to "discord.com",
    "slack" to "slack.com",
    "notion" to "notion.so",
    "dropbox" to "dropbox.com", "box" to "box.com",
    "apple" to "apple.com", "icloud" to "icloud.com",
    "uber" to "uber.com", "airbnb" to "airbnb.com",
    "stripe" to "stripe.com", "paypal" to "paypal.com",
    "coinbase" to "coinbase.com", "binance" to "binance.com",
    "okta" to "okta.com",
    "1password" to "1password.com", "bitwarden" to "bitwarden.com", "lastpass" to "lastpass.com",
    "dashlane" to "dashlane.com",
    "protonmail" to "proton.me", "proton" to "proton.me",
    "fastmail" to "fastmail.com", "tutanota" to "tutanota.com",
    "zoho" to "zoho.com",
    "shopify" to "shopify.com", "wordpress" to "wordpress.com",
    "docusign" to "docusign.net",
    "fiverr" to "fiverr.com", "upwork" to "upwork.com",
    "figma" to "figma.com", "canva" to "canva.com",
    "spotify" to "spotify.com", "netflix" to "netflix.com",
    "playstation" to "playstation.com", "sony" to "sony.com", "nintendo" to "nintendo.com",
    "xbox" to "xbox.com", "minecraft" to "minecraft.net",
    "steam" to "steampowered.com", "epic games" to "epicgames.com",
    "riot games" to "riotgames.com", "ea" to "ea.com",
    "fortnite" to "fortnite.com", "blizzard" to "blizzard.com",
    "activision" to "activision.com",
    "tesla" to "tesla.com", "ford" to "ford.com",
    "homedepot" to "homedepot.com", "bestbuy" to "bestbuy.com",
    "target" to "target.com", "walmart" to "walmart.com",
    "costco" to "costco.com", "starbucks" to "starbucks.com",
    "mcdonalds" to "mcdonalds.com", "chipotle" to "chipotle.com",
    "uber eats" to "ubereats.com", "doordash" to "doordash.com",
    "grubhub" to "grubhub.com",
    "venmo" to "venmo.com", "cash app" to "cash.app", "zelle" to "zellepay.com",
    "chase" to "chase.com", "bank of america" to "bankofamerica.com",
    "wells fargo" to "wellsfargo.com", "citi" to "citigroup.com",
    "amex" to "americanexpress.com", "american express" to "americanexpress.com",
    "capital one" to "capitalone.com", "discover" to "discover.com",
    "usaa" to "usaa.com",
    "charles schwab" to "schwab.com", "fidelity" to "fidelity.com",
    "vanguard" to "investor.vanguard.com", "robinhood" to "robinhood.com",
    "td ameritrade" to "tdameritrade.com", "etrade" to "etrade.com",
    "xoom" to "xoom.com", "wise" to "wise.com", "remitly" to "remitly.com",
    "western union" to "westernunion.com",
    "binance us" to "binance.us",
    "kraken" to "kraken.com", "bitstamp" to "bitstamp.net",
    "circle" to "circle.com",
    "uniswap" to "uniswap.org", "trezor" to "trezor.io", "ledger" to "ledger.com",
    "kucoin" to "kucoin.com", "pancakeswap" to "pancakeswap.finance", "bybit" to "bybit.com",
    "okx" to "okx.com", "huobi" to "huobi.com", "gate.io" to "gate.io",
    "gemini" to "gemini.com", "crypto.com" to "crypto.com",
    "blockfi" to "blockfi.com", "coinlist" to "coinlist.co",
    "namecheap" to "namecheap.com", "godaddy" to "godaddy.com",
    "cloudflare" to "cloudflare.com", "digitalocean" to "digitalocean.com",
    "linode" to "linode.com", "vultr" to "vultr.com", "heroku" to "heroku.com",
    "netlify" to "netlify.com", "vercel" to "vercel.com",
    "firebase" to "firebase.google.com", "supabase" to "supabase.com",
    "mongodb" to "mongodb.com", "postgres" to "postgresql.org", "mysql" to "mysql.com",
    "oracle" to "oracle.com", "salesforce" to "salesforce.com",
    "hubspot" to "hubspot.com", "zendesk" to "zendesk.com",
    "servicenow" to "servicenow.com",
    "atlassian" to "atlassian.com", "jira" to "atlassian.com",
    "confluence" to "atlassian.com", "trello" to "trello.com",
    "asana" to "asana.com", "clickup" to "clickup.com",
    "notion" to "notion.so", "miro" to "miro.com", "airtable" to "airtable.com",
    "smartsheet" to "smartsheet.com", "basecamp" to "basecamp.com",
    "zoom" to "zoom.us", "teams" to "microsoft.com",
    "skype" to "skype.com", "webex" to "webex.com", "slack" to "slack.com",
    "discord" to "discord.com", "telegram" to "telegram.org",
    "whatsapp" to "whatsapp.com", "signal" to "signal.org",
    "wechat" to "wechat.com", "line" to "line.me", "viber" to "viber.com",
    "kakaotalk" to "kakaocorp.com",
    "tiktok" to "tiktok.com", "youtube" to "youtube.com", "twitch" to "twitch.tv",
    "kick" to "kick.com", "rumble" to "rumble.com",
    "pinterest" to "pinterest.com", "tumblr" to "tumblr.com",
    "snapchat" to "snapchat.com",
    "tinder" to "tinder.com", "bumble" to "bumble.com", "hinge" to "hinge.co",
    "match" to "match.com", "eharmony" to "eharmony.com", "okcupid" to "okcupid.com",
    "plenty of fish" to "pof.com", "grindr" to "grindr.com",
    "scruff" to "scruff.com", "recon" to "recon.com",
    "facebook dating" to "facebook.com",
    "instagram threads" to "threads.net", "threads" to "threads.net",
    "mastodon" to "mastodon.social", "bluesky" to "bsky.app",
    "medium" to "medium.com", "substack" to "substack.com",
    "patreon" to "patreon.com", "kickstarter" to "kickstarter.com",
    "indiegogo" to "indiegogo.com", "gofundme" to "gofundme.com",
    "bandcamp" to "bandcamp.com", "soundcloud" to "soundcloud.com",
    "apple music" to "music.apple.com", "itunes" to "apple.com",
    "google play" to "play.google.com", "amazon music" to "music.amazon.com",
    "pandora" to "pandora.com", "deezer" to "deezer.com", "tidal" to "tidal.com",
    "qobuz" to "qobuz.com",
    "audible" to "audible.com", "scribd" to "scribd.com",
    "goodreads" to "goodreads.com",
    "kindle" to "amazon.com", "nook" to "barnesandnoble.com",
    "barnes and noble" to "barnesandnoble.com",
    "hulu" to "hulu.com", "disney plus" to "disneyplus.com", "disney+" to "disneyplus.com",
    "hbo max" to "max.com", "max" to "max.com",
    "paramount plus" to "paramountplus.com", "paramount+" to "paramountplus.com",
    "peacock" to "peacocktv.com", "appletv" to "tv.apple.com", "apple tv" to "tv.apple.com",
    "prime video" to "primevideo.com", "amazon prime" to "amazon.com",
    "curiosity stream" to "curiositystream.com",
    "pluto tv" to "pluto.tv", "sling tv" to "sling.com",
    "youtube tv" to "tv.youtube.com",
    "hbo" to "hbo.com", "showtime" to "showtime.com", "starz" to "starz.com",
    "cinemax" to "cinemax.com", "epix" to "epix.com",
    "kanopy" to "kanopy.com", "mubi" to "mubi.com",
    "shudder" to "shudder.com", "bet plus" to "bet.plus", "bet+" to "bet.plus",
    "amc plus" to "amcplus.com", "amc+" to "amcplus.com",
    "vivaldi" to "vivaldi.com", "brave" to "brave.com", "opera" to "opera.com",
    "firefox" to "mozilla.org", "mozilla" to "mozilla.org",
    "chrome" to "google.com", "edge" to "microsoft.com",
    "safari" to "apple.com",
    "duckduckgo" to "duckduckgo.com", "ecosia" to "ecosia.org",
    "qwant" to "qwant.com", "startpage" to "startpage.com", "swisscows" to "swisscows.com",
    "yahoo" to "yahoo.com", "bing" to "bing.com", "ask" to "ask.com", "aol" to "aol.com",
    "yandex" to "yandex.com", "baidu" to "baidu.com",
    "naver" to "naver.com", "daum" to "daum.net", "kakao" to "kakao.com",
    "aliexpress" to "aliexpress.com", "lazada" to "lazada.com", "shopee" to "shopee.com",
    "tokopedia" to "tokopedia.com", "flipkart" to "flipkart.com", "snapdeal" to "snapdeal.com",
    "myntra" to "myntra.com", "ajio" to "ajio.com", "nykaa" to "nykaa.com",
    "noon" to "noon.com", "souq" to "souq.com", "jumia" to "jumia.com",
    "kong" to "kongroup.com", "takealot" to "takealot.com", "daraz" to "daraz.com",
    "carousell" to "carousell.com",
    "mercari" to "mercari.com", "poshmark" to "poshmark.com", "thredup" to "thredup.com",
    "ebay" to "ebay.com", "etsy" to "etsy.com",
    "wayfair" to "wayfair.com", "overstock" to "overstock.com", "chewy" to "chewy.com",
    "petco" to "petco.com", "petsmart" to "petsmart.com",
    "gap" to "gap.com", "old navy" to "oldnavy.com", "banana republic" to "bananarepublic.com",
    "zara" to "zara.com", "h&m" to "hm.com", "uniqlo" to "uniqlo.com",
    "nike" to "nike.com", "adidas" to "adidas.com", "puma" to "puma.com",
    "reebok" to "reebok.com", "under armour" to "underarmour.com", "lululemon" to "lululemon.com",
    "patagonia" to "patagonia.com", "north face" to "thenorthface.com", "columbia" to "columbia.com",
    "rei" to "rei.com", "dicks sporting goods" to "dickssportinggoods.com", "academy" to "academy.com",
    "bass pro shops" to "basspro.com", "cabelas" to "cabelas.com", "golfsmith" to "golfsmith.com",
    "dicks" to "dickssportinggoods.com", "pga tour superstore" to "pgatoursuperstore.com",
    "fanatics" to "fanatics.com", "nfl shop" to "nflshop.com", "mlb shop" to "mlbshop.com",
    "nba store" to "nbastore.com", "nhl shop" to "shop.nhl.com", "mls store" to "shop.mlssoccer.com",
    "wwe shop" to "wwe.shop",
    "uber" to "uber.com", "lyft" to "lyft.com", "grab" to "grab.com",
    "gojek" to "gojek.com", "didi" to "didi.global", "ola" to "olacabs.com",
    "zipcar" to "zipcar.com", "turo" to "turo.com",
    "enterprise" to "enterprise.com", "hertz" to "hertz.com", "avis" to "avis.com",
    "budget" to "budget.com", "national" to "nationalcar.com", "alamo" to "alamo.com",
    "dollar" to "dollar.com", "thrifty" to "thrifty.com",
    "sixt" to "sixt.com", "europcar" to "europcar.com",
    "booking.com" to "booking.com", "expedia" to "expedia.com",
    "tripadvisor" to "tripadvisor.com", "agoda" to "agoda.com",
    "hotels.com" to "hotels.com", "kayak" to "kayak.com",
    "skyscanner" to "skyscanner.net", "google flights" to "google.com",
    "southwest" to "southwest.com", "delta" to "delta.com",
    "american airlines" to "aa.com", "united" to "united.com",
    "jetblue" to "jetblue.com", "spirit" to "spirit.com",
    "frontier" to "flyfrontier.com", "alaska airlines" to "alaskaair.com",
    "hawaiian airlines" to "hawaiianairlines.com", "allegiant" to "allegiantair.com",
    "sun country" to "suncountry.com",
    "boeing" to "boeing.com", "airbus" to "airbus.com",
    "turkish airlines" to "turkishairlines.com", "emirates" to "emirates.com",
    "qatar airways" to "qatarairways.com", "lufthansa" to "lufthansa.com",
    "british airways" to "britishairways.com",
    "air france" to "airfrance.fr", "klm" to "klm.com",
    "singapore airlines" to "singaporeair.com", "cathay pacific" to "cathaypacific.com",
    "japan airlines" to "jal.com", "ana" to "ana.co.jp",
    "korean air" to "koreanair.com", "asiana" to "flyasiana.com",
    "china southern" to "csair.com", "china eastern" to "ceair.com",
    "air china" to "airchina.com", "hainan airlines" to "hainanairlines.com",
    "eva air" to "evaair.com", "china airlines" to "china-airlines.com",
    "qantas" to "qantas.com", "virgin australia" to "virginaustralia.com",
    "air new zealand" to "airnewzealand.com",
    "ethiopian airlines" to "ethiopianairlines.com", "egyptair" to "egyptair.com",
    "saudi airlines" to "saudia.com", "qatar" to "qatarairways.com",
    "dubai" to "emirates.com", "abu dhabi" to "etihad.com", "etihad" to "etihad.com",
    "kuwait airways" to "kuwaitairways.com", "oman air" to "omanair.com",
    "royal jordanian" to "rj.com", "israel airlines" to "elal.com", "el al" to "elal.com",
    "turkism" to "turkishairlines.com",
    "air serbia" to "airserbia.com", "lot polish" to "lot.com",
    "tap portugal" to "flytap.com", "iberia" to "iberia.com",
    "air europa" to "aireuropa.com", "latam" to "latam.com",
    "azul" to "azul.com.br", "gol" to "voegol.com.br", "avianca" to "avianca.com",
    "copa airlines" to "copaair.com", "aeromexico" to "aeromexico.com",
    "interjet" to "interjet.com", "volaris" to "volaris.com", "vivaaerobus" to "vivaaerobus.com",
    "westjet" to "westjet.com", "air transat" to "airtransat.com",
    "porter airlines" to "flyporter.com", "flair airlines" to "flairairlines.com",
    "swoop" to "flyswoop.com", "air north" to "flyairnorth.com",
    "first air" to "firstair.ca", "canadian north" to "canadiannorth.com",
    "belavia" to "belavia.by", "lot" to "lot.com",
    "wizz air" to "wizzair.com", "ryanair" to "ryanair.com",
    "easyjet" to "easyjet.com", "norwegian" to "norwegian.com",
    "sas" to "flysas.com", "finnair" to "finnair.com",
    "icelandair" to "icelandair.com", "play airlines" to "flyplay.com",
    "wow air" to "wowair.com",
    "klm royal dutch" to "klm.com", "air france-klm" to "airfranceklm.com",
    "swiss" to "swiss.com", "austrian airlines" to "austrian.com",
    "brussels airlines" to "brusselsairlines.com",
    "tui fly" to "tuifly.com", "condor" to "condor.com",
    "thomson" to "tui.co.uk", "thomas cook" to "thomascook.com",
    "jet2" to "jet2.com", "tui" to "tui.com",
    "airberlin" to "airberlin.com",
    "lufthansa group" to "lufthansagroup.com",
    "air china cargo" to "airchinacargo.com", "cargolux" to "cargolux.com",
    "qatar airways cargo" to "qatarairwayscargo.com",
    "singapore airlines cargo" to "singaporeaircargo.com",
    "korean air cargo" to "koreanaircargo.com",
    "eva air cargo" to "evaaircargo.com",
    "cathay pacific cargo" to "cathaypacificcargo.com",
    "lufthansa cargo" to "lufthansacargo.com",
    "air france cargo" to "airfrancecargo.com",
    "klm cargo" to "klmcargo.com",
    "japan airlines cargo" to "jalcargo.com",
    "ana cargo" to "anacargo.com",
    "china southern cargo" to "csaircargo.com",
    "china eastern cargo" to "ceaircargo.com",
    "emirates skycargo" to "skycargo.com",
    "etihad cargo" to "etihadcargo.com",
    "turkish cargo" to "turkishairlinescargo.com",
    "saudia cargo" to "saudiacargo.com",
    "kuwait airways cargo" to "kuwaitairwayscargo.com",
    "oman air cargo" to "omanaircargo.com",
    "royal jordanian cargo" to "rjcargo.com",
    "el al cargo" to "elalcargo.com",
    "avianca cargo" to "aviancacargo.com",
    "aeromexico cargo" to "aeromexicocargo.com",
    "latam cargo" to "latamcargo.com",
    "gol cargo" to "golcargo.com.br",
    "azul cargo" to "azulcargo.com.br",
    "copa cargo" to "copacargo.com",
    "interjet cargo" to "interjetcargo.com",
    "volaris cargo" to "volariscargo.com",
    "vivaaerobus cargo" to "vivaaerobuscargo.com",
    "westjet cargo" to "westjetcargo.com",
    "air transat cargo" to "airtransatcargo.com",
    "porter cargo" to "flyportercargo.com",
    "flair cargo" to "flairairlinescargo.com",
    "swoop cargo" to "flyswoopcargo.com",
    "air north cargo" to "flyairnorthcargo.com",
    "first air cargo" to "firstaircargo.com",
    "canadian north cargo" to "canadiannorthcargo.com",
    "belavia cargo" to "belaviacargo.by",
    "lot cargo" to "lotcargo.com",
    "wizz air cargo" to "wizzaircargo.com",
    "ryanair cargo" to "ryanaircargo.com",
    "easyjet cargo" to "easyjetcargo.com",
    "norwegian cargo" to "norwegiancargo.com",
    "sas cargo" to "flysascargo.com",
    "finnair cargo" to "finnaircargo.com",
    "icelandair cargo" to "icelandaircargo.com",
    "play cargo" to "flyplaycargo.com",
    "swiss cargo" to "swisscargo.com",
    "austrian cargo" to "austriancargo.com",
    "brussels cargo" to "brusselscargo.com",
    "tui fly cargo" to "tuiflycargo.com",
    "condor cargo" to "condorcargo.com",
    "jet2 cargo" to "jet2cargo.com",
    "tui cargo" to "tuicargo.com",
    "ber" to "ber.com",
    "dhl" to "dhl.com", "fedex" to "fedex.com", "ups" to "ups.com",
    "usps" to "usps.com", "royal mail" to "royalmail.com",
    "canada post" to "canadapost.ca", "australia post" to "auspost.com.au",
    "japan post" to "post.japanpost.jp", "korea post" to "koreapost.go.kr",
    "china post" to "chinapost.com.cn", "hongkong post" to "hongkongpost.gov.hk",
    "singapore post" to "singpost.com", "thailand post" to "thailandpost.com",
    "pos laju" to "poslaju.com.my", "pos indonesia" to "posindonesia.co.id",
    "india post" to "indiapost.gov.in", "pakistan post" to "pakpost.gov.pk",
    "gcc post" to "gccpost.org", "emirates post" to "emiratespost.ae",
    "saudi post" to "splonline.com.sa", "oman post" to "omanpost.om",
    "kuwait post" to "kuwaitpost.gov.kw", "qatar post" to "moci.gov.qa",
    "bahrain post" to "customs.gov.bh", "jordan post" to "jordanpost.gov.jo",
    "egypt post" to "egyptpost.gov.eg", "south africa post" to "postsa.co.za",
    "nigeria post" to "nipost.gov.ng", "kenya post" to "posta.co.ke",
    "morocco post" to "barid.ma", "tunisia post" to "poste.tn",
    "algeria post" to "poste.dz", "libya post" to "libyapost.ly",
    "sudan post" to "sudanpost.sd", "ethiopia post" to "ethiopost.gov.et",
    "angola post" to "correiosdeangola.ao",
    "mozambique post" to "correios.co.mz",
    "brazil post" to "correios.com.br", "argentina post" to "correoargentino.com.ar",
    "chile post" to "correos.cl", "colombia post" to "4-72.com.co",
    "peru post" to "serpost.com.pe", "venezuela post" to "ipostel.gob.ve",
    "mexico post" to "sepomex.gob.mx", "panama post" to "correospanama.com",
    "costa rica post" to "correos.go.cr", "guatemala post" to "correo.gob.gt",
    "honduras post" to "correo.hn", "el salvador post" to "correos.gob.sv",
    "nicaragua post" to "correos.gob.ni", "cuba post" to "correos.cu",
    "dominican republic post" to "inposdom.gob.do", "puerto rico post" to "usps.com",
    "jamaica post" to "jamaicapost.gov.jm",
    "haiti post" to "laposte.gouv.ht", "barbados post" to "barbadospost.gov.bb",
    "trinidad and tobago post" to "ttpost.net",
    "guyana post" to "guyanapost.gov.gy", "suriname post" to "surpost.com",
    "uruguay post" to "correo.com.uy", "paraguay post" to "correospy.gov.py",
    "bolivia post" to "correos.gob.bo",
    "ecuador post" to "correos.ec",
    /* Central America & Caribbean */
    "el salvador" to "elsalvador.travel",
    "honduras" to "honduras.travel", "guatemala" to "guatemala.travel",
    "nicaragua" to "nicaragua.travel",
    "costa rica" to "visitcostarica.com",
    "panama" to "visitpanama.com",
    "belize" to "travelbelize.org",
    "cuba" to "cubatravel.cu", "dominican republic" to "godominicanrepublic.com",
    "puerto rico" to "discoverpuertorico.com", "jamaica" to "visitjamaica.com",
    "haiti" to "visithaiti.org", "bahamas" to "bahamas.com",
    "barbados" to "visitbarbados.org", "trinidad and tobago" to "gotrinidadandtobago.com",
    "saint lucia" to "stlucia.org", "grenada" to "grenadagrenadines.com",
    "antigua" to "visitantiguabarbuda.com", "dominica" to "discoverdominica.com",
    "saint kitts" to "stkittstourism.kn", "vincent" to "svgtourism.com",
    "aruba" to "aruba.com", "cura\u00e7ao" to "curacao.com",
    "curacao" to "curacao.com", "bonaire" to "bonaireisland.com",
    "saint martin" to "st-martin.org", "sint maarten" to "sintmaarten.com",
    "anguilla" to "anguilla-vacation.com", "british virgin islands" to "bvitourism.org",
    "us virgin islands" to "visitusvi.com", "puerto rico" to "discoverpuertorico.com",
    "bermuda" to "gotobermuda.com", "turks and caicos" to "turksandcaicostourism.com",
    "cayman islands" to "visitcaymanislands.com", "montserrat" to "visitmontserrat.com",
    "guadeloupe" to "guadeloupe-islands.com", "martinique" to "martinique.org",
    "saint barthelemy" to "st-barths.com",
    /* Oceania islands */
    "fiji" to "fiji.travel", "papua new guinea" to "papuanewguinea.travel",
    "solomon islands" to "visitsolomons.com.sb", "vanuatu" to "vanuatu.travel",
    "samoa" to "samoa.travel", "tonga" to "tongaholiday.com",
    "kiribati" to "kiribatitourism.gov.ki", "tuvalu" to "tuvaluislands.com",
    "nauru" to "naurugov.nr", "palau" to "palau.fm",
    "marshall islands" to "marshallislands.travel",
    "micronesia" to "visit-fsm.org", "guam" to "visitguam.org",
    "cnmi" to "mymarianas.com", "northern mariana islands" to "mymarianas.com",
    "american samoa" to "americansamoa.travel", "tokelau" to "tokelau.org.nz",
    "niue" to "niueisland.com", "cook islands" to "cookislands.travel",
    "new caledonia" to "newcaledonia.travel",
    "french polynesia" to "tahititourisme.com",
    "pitcairn" to "visitpitcairn.pn",
    "wallis and futuna" to "wallis-et-futuna.com",
    /* Antarctic / sub-Antarctic / Arctic outposts */
    "svalbard" to "sysselmannen.no", "jan mayen" to "norskpolarinstitutt.no",
    "bouvet island" to "norway.no", "heard island" to "antarctica.gov.au",
    "mcdonald islands" to "antarctica.gov.au",
    "south sandwich islands" to "gov.uk",
    "georgia" to "georgia.travel",
    "armenia" to "armenia.travel", "azerbaijan" to "azerbaijan.travel",
    "turkey" to "goturkiye.com",
    /* Middle East */
    "iran" to "iran.travel", "iraq" to "iraq.travel",
    "syria" to "syria-tourism.com", "jordan" to "visitjordan.com",
    "lebanon" to "lebanontourism.gov.lb", "israel" to "goisrael.com",
    "palestine" to "visitpalestine.ps", "saudi arabia" to "visitsaudi.com",
    "yemen" to "yementourism.com", "oman" to "oman.travel",
    "united arab emirates" to "visitabudhabi.ae", "uae" to "visitdubai.com",
    "qatar" to "visitqatar.com", "bahrain" to "bahrain.com",
    "kuwait" to "kuwait.biz",
    /* Asia */
    "afghanistan" to "afghanembassy.com", "pakistan" to "tourism.gov.pk",
    "india" to "incredibleindia.org", "nepal" to "welcomenepal.com",
    "bhutan" to "tourism.gov.bt", "sri lanka" to "srilanka.travel",
    "maldives" to "visitmaldives.com", "bangladesh" to "tourism.gov.bd",
    "myanmar" to "tourism.gov.mm", "thailand" to "tourismthailand.org",
    "laos" to "tourismlaos.org", "cambodia" to "tourismcambodia.com",
    "vietnam" to "vietnamtourism.com", "malaysia" to "malaysia.travel",
    "singapore" to "visitsingapore.com", "brunei" to "bruneitourism.com",
    "indonesia" to "indonesia.travel", "philippines" to "itsmorefuninthephilippines.com",
    "timor leste" to "timor-leste.gov.tl", "east timor" to "timor-leste.gov.tl",
    "north korea" to "korea-dpr.com", "south korea" to "english.visitkorea.or.kr",
    "japan" to "japan.travel", "taiwan" to "eng.taiwan.net.tw",
    "mongolia" to "mongolia.travel", "china" to "travelchinaguide.com",
    "hong kong" to "discoverhongkong.com", "macau" to "macau.travel",
    /* Central Asia */
    "kazakhstan" to "kazakhstan.travel", "kyrgyzstan" to "visitkyrgyzstan.com",
    "tajikistan" to "visittajikistan.travel", "turkmenistan" to "turkmenistan.travel",
    "uzbekistan" to "uzbekistan.travel",
    /* Eastern & Southeastern Europe */
    "russia" to "russia.travel", "belarus" to "belarus.by",
    "ukraine" to "visitukraine.today", "moldova" to "visitmoldova.md",
    "romania" to "romaniatourism.com", "bulgaria" to "bulgaria.travel",
    "serbia" to "serbia.travel", "kosovo" to "visitkosovo.rks-gov.net",
    "montenegro" to "visit-montenegro.com", "north macedonia" to "experiencemacedonia.eu",
    "albania" to "albania.al", "bosnia" to "bih.ba",
    "croatia" to "croatia.hr", "slovenia" to "slovenia.info",
    "greece" to "visitgreece.gr",
    /* Mediterranean & microstates */
    "cyprus" to "visitcyprus.com", "malta" to "visitmalta.com",
    "italy" to "italia.it", "san marino" to "visitsanmarino.com",
    "vatican" to "vatican.va", "monaco" to "montecarlotourism.com",
    "andorra" to "visitandorra.com", "liechtenstein" to "liechtenstein.li",
    /* Central Europe */
    "switzerland" to "myswitzerland.com", "austria" to "austria.info",
    "germany" to "germany.travel", "poland" to "poland.travel",
    "czech republic" to "czech-tourism.cz", "czechia" to "czech-tourism.cz",
    "slovakia" to "slovakia.travel", "hungary" to "visithungary.com",
    "slovenia" to "slovenia.info", "croatia" to "croatia.hr",
    "bosnia and herzegovina" to "bih.ba", "serbia" to "serbia.travel",
    "montenegro" to "visit-montenegro.com", "north macedonia" to "experiencemacedonia.eu",
    "albania" to "albania.al", "kosovo" to "visitkosovo.rks-gov.net",
    "greece" to "visitgreece.gr", "cyprus" to "visitcyprus.com",
    "malta" to "visitmalta.com", "italy" to "italia.it", "vatican city" to "vatican.va",
    "san marino" to "visitsanmarino.com", "monaco" to "montecarlotourism.com",
    "andorra" to "visitandorra.com", "liechtenstein" to "liechtenstein.li",
    "switzerland" to "myswitzerland.com", "austria" to "austria.info",
    "germany" to "germany.travel", "poland" to "poland.travel",
    "czechia" to "czech-tourism.cz", "czech" to "czech-tourism.cz",
    "slovakia" to "slovakia.travel", "hungary" to "visithungary.com",
    "france" to "france.fr", "spain" to "spain.info", "portugal" to "visitportugal.com",
    "netherlands" to "holland.com", "holland" to "holland.com",
    "belgium" to "belgium-tourism.be", "luxembourg" to "visitez.lu",
    /* UK & Ireland */
    "united kingdom" to "visitbritain.com", "uk" to "visitbritain.com",
    "england" to "visitengland.com", "scotland" to "visitscotland.com",
    "wales" to "gov.wales", "northern ireland" to "tourismni.com",
    "ireland" to "ireland.com",
    /* Crown dependencies */
    "isle of man" to "visitisleofman.com", "guernsey" to "visitguernsey.com",
    "jersey" to "thejersey.com",
    /* Nordics & Iceland */
    "iceland" to "visiticeland.com",
    "norway" to "visitnorway.com", "sweden" to "visitsweden.com",
    "denmark" to "visitdenmark.com", "finland" to "visitfinland.com",
    /* Baltics */
    "latvia" to "latvia.travel", "lithuania" to "lithuania.travel",
    "estonia" to "visitestonia.com",
    /* Nordic outposts */
    "faroe islands" to "visitfaroeislands.com",
    "greenland" to "visitgreenland.com", "aland islands" to "aland.travel",
    "isle of wight" to "iow.gov.uk",
    /* UK islands */
    "shetland islands" to "shetland.org",
    "orkney islands" to "orkney.com", "outer hebrides" to "outerhebrides.com",
    "isle of skye" to "isleofskye.com", "isle of arran" to "arran.co.uk",
    "isle of mull" to "isle-of-mull.com", "isle of lewis" to "isle-of-lewis.com",
    "isle of harris" to "harris.org.uk", "isle of wight" to "visitisleofwight.co.uk",
    "guernsey" to "visitguernsey.com", "jersey" to "thejersey.com",
    "isle of man" to "visitisleofman.com",
    "australia" to "australia.com", "new zealand" to "newzealand.com",
    "papua new guinea" to "papuanewguinea.travel",
    "fiji" to "fiji.travel",
    "solomon islands" to "visitsolomons.com.sb",
    "vanuatu" to "vanuatu.travel",
    "samoa" to "samoa.travel", "tonga" to "tongaholiday.com",
    "kiribati" to "kiribatitourism.gov.ki",
    "tuvalu" to "tuvaluislands.com",
    "nauru" to "naurugov.nr", "palau" to "palau.fm",
    "marshall islands" to "marshallislands.travel",
    "micronesia" to "visit-fsm.org",
    "guam" to "visitguam.org",
    "northern mariana islands" to "mymarianas.com",
    "american samoa" to "americansamoa.travel",
    "tokelau" to "tokelau.org.nz",
    "niue" to "niueisland.com",
    "cook islands" to "cookislands.travel",
    "new caledonia" to "newcaledonia.travel",
    "french polynesia" to "tahititourisme.com",
    "pitcairn" to "visitpitcairn.pn",
    "wallis and futuna" to "wallis-et-futuna.com",
    /* Polar regions */
    "antarctica" to "antarctica.gov.au", "south pole" to "antarctica.gov.au",
    "north pole" to "arctic.no", "arctic" to "arctic.no",
    "greenland" to "visitgreenland.com",
    "svalbard" to "sysselmannen.no", "jan mayen" to "norskpolarinstitutt.no",
    "bouvet island" to "norway.no", "heard island" to "antarctica.gov.au",
    "mcdonald islands" to "antarctica.gov.au",
    "south sandwich islands" to "gov.uk",
    "kerguelen islands" to "taaf.fr", "crozet islands" to "taaf.fr",
    "amsterdam island" to "taaf.fr", "saint paul island" to "taaf.fr",
    "tristan da cunha" to "tristandc.com", "ascension island" to "gov.uk",
    "saint helena" to "sainthelena.gov.sh",
    "falkland islands" to "falklands.gov.fk", "south georgia" to "gov.uk",
    /* South America */
    "argentina" to "argentina.travel", "bolivia" to "bolivia.travel",
    "brazil" to "visitbrasil.com", "chile" to "chile.travel",
    "colombia" to "colombia.travel", "ecuador" to "ecuador.travel",
    "guyana" to "guyanatourism.com", "paraguay" to "paraguay.travel",
    "peru" to "peru.travel", "suriname" to "suriname-travel.com",
    "uruguay" to "uruguay.travel", "venezuela" to "venezuelatuya.com",
    "bermuda" to "gotobermuda.com",
    /* North America */
    "canada" to "canada.ca", "mexico" to "visitmexico.com",
    "united states" to "visittheusa.com", "usa" to "usa.gov",
    "us" to "usa.gov",
    /* US states, cities & parks */
    "alaska" to "travelalaska.com", "hawaii" to "gohawaii.com",
    "california" to "visitcalifornia.com", "florida" to "visitflorida.com",
    "new york" to "iloveny.com", "texas" to "traveltexas.com",
    "nevada" to "travelnevada.com", "las vegas" to "lasvegas.com",
    "los angeles" to "discoverlosangeles.com", "san francisco" to "sfvisitor.com",
    "chicago" to "choosechicago.com", "miami" to "miamiandbeaches.com",
    "orlando" to "visitorlando.com", "washington dc" to "washington.org",
    "dc" to "washington.org", "boston" to "bostonusa.com", "seattle" to "visitseattle.org",
    "portland" to "travelportland.com", "denver" to "denver.org",
    "austin" to "austintexas.org", "houston" to "visithoustontexas.com",
    "dallas" to "visitdallas.com", "phoenix" to "visitphoenix.com",
    "san diego" to "sandiego.org", "santa barbara" to "santabarbaraca.gov",
    "napa" to "napavalley.com", "sonoma" to "sonomacounty.com",
    "monterey" to "seemonterey.com", "big sur" to "bigsurcalifornia.org",
    "yosemite" to "nps.gov", "yellowstone" to "nps.gov", "grand canyon" to "grandcanyon.org",
    "zion" to "zionnationalpark.com", "bryce canyon" to "brycecanyon.org",
    "arches" to "nps.gov", "moab" to "discovermoab.com",
    "sedona" to "visitsedona.com", "aspen" to "aspensnowmass.com",
    "vail" to "vail.com", "park city" to "parkcity.org", "jackson hole" to "jacksonholechamber.com",
    "sun valley" to "sunvalley.com",
    /* US mountain / coastal regions */
    "utah" to "visitutah.com", "colorado" to "colorado.com",
    "wyoming" to "travelwyoming.com", "montana" to "visitmt.com",
    "idaho" to "visitidaho.org", "oregon" to "traveloregon.com",
    "washington state" to "stateofwatourism.com",
    /* Canadian provinces & territories */
    "british columbia" to "hellobc.com",
    "alberta" to "travelalberta.com",
    "ontario" to "ontariotravel.net",
    "quebec" to "bonjourquebec.com",
    "nova scotia" to "novascotia.com",
    "new brunswick" to "tourismnewbrunswick.ca",
    "prince edward island" to "pei.travel",
    "newfoundland" to "newfoundlandandlabrador.com",
    "manitoba" to "travelmanitoba.com",
    "saskatchewan" to "saskatchewan.com",
    "nunavut" to "nunavuttourism.com",
    "northwest territories" to "spectacularnwt.com",
    "yukon" to "travelyukon.com",
    /* Canadian cities */
    "quebec city" to "quebecregion.com",
    "montreal" to "montreal.ca",
    "ottawa" to "ottawatourism.ca",
    "toronto" to "seetorontonow.com",
    "calgary" to "visitcalgary.com",
    "edmonton" to "edmonton.ca",
    "vancouver" to "destinationvancouver.ca",
    "victoria" to "tourismvictoria.com",
    "halifax" to "discoverhalifaxns.com",
    "winnipeg" to "tourismwinnipeg.com",
    "regina" to "tourismregina.com",
    "saskatoon" to "tourismsaskatoon.com",
    "yellowknife" to "spectacularnwt.com",
    "iqaluit" to "nunavuttourism.com",
    "whitehorse" to "travelyukon.com",
    "fredericton" to "tourismfredericton.ca",
    "moncton" to "tourismemoncton.com",
    "saint john" to "tourismsaintjohn.com",
    "charlottetown" to "pei.travel",
    "st john's" to "newfoundlandlabrador.com",
    "corner brook" to "newfoundlandlabrador.com",
    "thunder bay" to "thunderbay.ca",
    "sudbury" to "greatersudbury.ca",
    "london ontario" to "londontourism.ca",
    "kitchener" to "kitchener.ca",
    "waterloo" to "waterloo.ca",
    "hamilton" to "tourismhamilton.com",
    "niagara falls" to "niagarafallsusa.com",
    "kingston" to "visitkingston.ca",
    "windsor" to "visitwindsor.ca",
    "barrie" to "barrie.ca",
    /* BC / Pacific Northwest extras */
    "kelowna" to "tourismkelowna.com",
    "kamloops" to "tourismkamloops.com",
    "prince george" to "princegeorge.ca",
    "nanaimo" to "nanaimo.ca",
    /* Mountain destinations */
    "kamloops" to "tourismkamloops.com",
    "kelowna" to "tourismkelowna.com",
    "whistler" to "whistler.ca",
    "banff" to "banff.ca",
    "canmore" to "canmore.ca",
    "jasper" to "jasper.travel",
    "lake louise" to "lakelouise.com",
    "columbia icefields" to "banffjaspercollection.com",
    "waterton" to "mywaterton.ca",
    "drumheller" to "traveldrumheller.com",
    "kananaskis" to "kananaskis.com",
    /* Coastal / island destinations */
    "tofino" to "tourismtofino.com",
    "vancouver island" to "vancouverisland.travel",
    "haida gwaii" to "haidagwaii.ca",
    "sunshine coast" to "sunshinecoastcanada.com",
    "gulf islands" to "gulfislandsseasidegetaways.ca",
    /* Small/regional British Columbia */
    "parksville" to "parksvillequalicumbeach.com",
    "campbell river" to "campbellriver.ca",
    "courtenay" to "comoxvalleyrecord.ca",
    "duncan" to "cowichanvalley.com",
    "victoria" to "tourismvictoria.com",
    "nanaimo" to "nanaimo.ca",
    /* Northern BC / Rockies */
    "port hardy" to "porthardy.ca",
    "prince rupert" to "princerupert.ca",
    "kitimat" to "kitimat.ca",
    "terrace" to "terrace.ca",
    "smithers" to "smithers.ca",
    "fort st john" to "fortstjohn.ca",
    "dawson creek" to "dawsoncreek.ca",
    "grande prairie" to "grandeprairie.com",
    /* Alberta towns & cities */
    "edson" to "edson.ca",
    "hinton" to "hinton.ca",
    "red deer" to "reddeer.ca",
    "lethbridge" to "lethbridge.ca",
    "medicine hat" to "medicinehat.ca",
    "brooks" to "brooks.ca",
    "airdrie" to "airdrie.ca",
    "chestermere" to "chestermere.ca",
    "okotoks" to "okotoks.ca",
    "high river" to "highriver.ca",
    "strathmore" to "strathmore.ca",
    "cochrane" to "cochrane.ca",
    "sylvan lake" to "sylvanlake.ca",
    "canmore" to "canmore.ca",
    "banff" to "banff.ca",
    "jasper" to "jasper.travel",
    "whitecourt" to "whitecourt.ca",
    "cold lake" to "coldlake.ca",
    "bonnyville" to "bonnyville.com",
    "st albert" to "stalbert.ca",
    "sherwood park" to "sherwoodpark.ca",
    "leduc" to "leduc.ca",
    "beaumont" to "beaumont.ab.ca",
    "fort saskatchewan" to "fortsask.ca",
    "devon" to "devon.ca",
    "spruce grove" to "sprucegrove.org",
    "stony plain" to "stonyplain.com",
    "parkland county" to "parklandcounty.com",
    "strathcona county" to "strathcona.ca",
    "sturgeon county" to "sturgeoncounty.ab.ca",
    "millet" to "millet.ca",
    "wetaskiwin" to "wetaskiwin.ca",
    "maskwacis" to "maskwacis.ca",
    "camrose" to "camrose.ca",
    "lloydminster" to "lloydminster.ca",
    "vermilion" to "vermilion.ca",
    "elk point" to "elkpoint.ca",
    "two hills" to "twohills.ca",
    "duchess" to "duchess.ca",
    "bassano" to "bassano.ca",
    "taber" to "taber.ca",
    "coaldale" to "coaldale.ca",
    "picture butte" to "picturebutte.ca",
    "cardston" to "cardston.ca",
    "magrath" to "magrath.ca",
    "stirling" to "stirling.ca",
    "warner" to "warner.ca",
    "milk river" to "milkriver.ca",
    "delia" to "delia.ca",
    "hanna" to "hanna.ca",
    "stettler" to "stettler.ca",
    "three hills" to "threehills.ca",
    "trochu" to "trochu.ca",
    "didsbury" to "didsbury.ca",
    "carstairs" to "carstairs.ca",
    "olds" to "olds.ca",
    "innisfail" to "innisfail.ca",
    "penhold" to "penhold.ca",
    "blackfalds" to "blackfalds.ca",
    "sylvan lake" to "sylvanlake.ca",
    "lacombe" to "lacombe.ca",
    "ponoka" to "ponoka.ca",
    "wetaskiwin" to "wetaskiwin.ca",
    "millarville" to "millarville.ab.ca",
    "turner valley" to "turnervalley.ca",
    "longview" to "longview.ca",
    "okotoks" to "okotoks.ca",
    "high river" to "highriver.ca",
    "nanton" to "nanton.ca",
    "claresholm" to "claresholm.ca",
    "fort macleod" to "fortmacleod.ca",
    "pincher creek" to "pinchercreek.ca",
    "crowsnest pass" to "crowsnest.ca",
    "blairmore" to "blairmore.ca",
    "coleman" to "coleman.ca",
    "frank" to "frank.ca",
    "canmore" to "canmore.ca",
    "exshaw" to "exshaw.ca",
    "kananaskis" to "kananaskis.com",
    "bragg creek" to "braggcreek.ca",
    "cochrane" to "cochrane.ca",
    "ghost lake" to "ghostlake.ca",
    "sundre" to "sundre.ca",
    "caroline" to "caroline.ca",
    "rocky mountain house" to "rockymountainhouse.ca",
    "drayton valley" to "draytonvalley.ca",
    "breton" to "breton.ca",
    "warburg" to "warburg.ca",
    "thorsby" to "thorsby.ca",
    "calmar" to "calmar.ca",
    "devon" to "devon.ca",
    "leduc" to "leduc.ca",
    "beaumont" to "beaumont.ab.ca",
    "fort saskatchewan" to "fortsask.ca",
    "sherwood park" to "sherwoodpark.ca",
    "st albert" to "stalbert.ca",
    "bon accord" to "bonaccord.ca",
    "gibbons" to "gibbons.ca",
    "le duc" to "leduc.ca",
    "morinville" to "morinville.ca",
    "sturgeon county" to "sturgeoncounty.ab.ca",
    "strathcona county" to "strathcona.ca",
    "parkland county" to "parklandcounty.com",
    "stony plain" to "stonyplain.com",
    "spruce grove" to "sprucegrove.org",
    /* Middle East extras */
    "edar" to "edar-jo.com",
    "jordan" to "jordan.travel", "lebanon" to "lebanon-tourism.com",
    "syria" to "syria-tourism.com",
    /* North Africa */
    "egypt" to "egypt.travel", "libya" to "libya.travel",
    "tunisia" to "discovertunisia.com", "algeria" to "algeria-travel.com",
    "morocco" to "visitmorocco.com",
    /* West Africa */
    "mauritania" to "visitmauritania.com", "senegal" to "visitsenegal.com",
    "gambia" to "visitthegambia.gm",
    /* West African micro-states & coast */
    "guinea bissau" to "guineabissau-guinea-bissau.com",
    "guinea" to "visitguinee.net",
    "sierra leone" to "visitsierraleone.org",
    "liberia" to "liberia-travel.com",
    /* Cabo Verde / Atlantic-West Africa */
    "cape verde" to "caboverde.travel",
    /* Western Africa */
    "cote divoire" to "cotedivoire.travel",
    "ivory coast" to "cotedivoire.travel",
    "ghana" to "visitghana.com",
    "togo" to "togo.travel",
    "benin" to "benin-tourisme.net",
    "niger" to "visitniger.com",
    "burkina faso" to "burkinafaso.net",
    "mali" to "malitourism.gov.ml",
    /* Central Africa / Sahel (CAR, Chad) */
    "chad" to "chad-tourism.com",
    "central african republic" to "presidence.gov.cf",
    /* Guinea-adjacent Central Africa */
    "cameroon" to "visitcameroon.net",
    /* Central Africa */
    "equatorial guinea" to "guineaecuatorialpress.com",
    "gabon" to "gabontourism.com",
    "congo" to "visitcongo.com",
    "democratic republic of congo" to "tourisme.gouv.cd",
    "jordan" to "visitjordan.com", "lebanon" to "lebanontourism.gov.lb",
    "oldd" to "olds.ca",
    /* App vendor */
    "privacy pro" to "vendor.example",
    "veldevan" to "vendor.example",
)

fun issuerToDomain(issuer: String): String? {
    // Lookup runs in stages and stops at the first hit: the cleaned name, the same name without
    // spaces, and then a guessed domain. Blank input, or input made only of stripped characters,
    // returns null.
    val clean = issuerClean(issuer)
    if (clean.isBlank()) return null
    IssuerToDomain[clean]?.let { return it }
    // Removing spaces lets a spaced name reach a joined key, for example "Ex Ample" reaches a key
    // "example".
    val noSpaces = clean.replace(" ", "")
    IssuerToDomain[noSpaces]?.let { return it }
    if (noSpaces.length in 3..30 && !noSpaces.contains(" ")) {
        val guess = "$noSpaces.com"
        val stripped = noSpaces.replace(Regex("^www\\."), "")
        return if (stripped.contains(".")) stripped else guess
    }
    // Only names whose space-free form is shorter than 3 or longer than 30 characters reach here.
    // The first word is used when it has 3 to 20 characters, so a 40-character name starting with
    // "alpha " gives "alpha.com", while "ab" gives null.
    val firstWord = clean.split(" ", limit = 2).firstOrNull()
    if (firstWord != null && firstWord.length in 3..20) return "$firstWord.com"
    return null
}

/** Favicon URL for the issuer's domain via Google S2, or null when no domain is known. */
fun issuerLogoUrl(issuer: String): String? {
    // Returns null only when issuerToDomain does. Because that function guesses, most non-blank
    // issuers produce a URL. The domain is form-encoded into the query of the public Google
    // favicon service, and sz=128 requests a 128-pixel icon.
    val domain = issuerToDomain(issuer) ?: return null
    return "https://www.google.com/s2/favicons?domain=${java.net.URLEncoder.encode(domain, "UTF-8")}&sz=128"
}
