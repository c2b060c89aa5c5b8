package com.veldevan.privacypro.data.scan

import android.content.pm.PackageInfo
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.zip.ZipFile

/**
 * Static analysis of an installed package, without ever running the app.
 *
 * Runs four families of checks, all pure static analysis on readable bytes:
 *
 * 1. **Permission co-occurrence** — dangerous permission combinations that
 *    indicate trojan/riskware intent.
 * 2. **Certificate signals** — debug certs, implausible validity.
 * 3. **Archive signals** — known packer/loader libraries under `lib/` and `assets/`.
 * 4. **DEX bytecode string analysis** — the `classes*.dex` string table
 *    is walked for API signatures associated with malware
 *    (dynamic loaders, SMS fraud, accessibility abuse, overlay phishing…).
 *    Read directly from the archive — classes do not need to be loadable.
 */
object ApkStaticAnalyzer {

    /** A single, named static signal with its weight contribution. */
    data class Signal(val id: String, val label: String, val weight: Int, val category: String)

    /** Result for one package; [signals] keeps the order in which they were collected. */
    data class Analysis(
        val packageName: String,
        val label: String,
        val signals: List<Signal>,
        val riskScore: Int,
        val category: String,
    )

    /** Minimum risk score that qualifies a package as PUA-grade. */
    const val PUA_THRESHOLD = 40

    /** Minimum risk score that qualifies a package as critical. */
    const val CRITICAL_THRESHOLD = 70

    // Scan pipeline budget.
    private const val MaxDexBytesPerApp = 6 * 1024 * 1024
    private const val MaxDexBytesPerFile = 8 * 1024 * 1024
    private const val MaxDexFiles = 12
    private const val MaxStringsPerApp = 120_000
    private const val MaxBlobChars = 6_000_000

    /** Maximum number of APKs one scan may inspect. */
    const val MaxAppsPerScan = 30

    /** API signatures mapped to a detection category + weight. */
    private val dexMarkers: List<Marker> = listOf(
        Marker("dynamic_loader", "Loads executable code at runtime", 22, "trojan",
            listOf("Ldalvik/system/DexClassLoader;", "Ldalvik/system/InMemoryDexClassLoader;", "Ldalvik/system/BaseDexClassLoader;", "Ldalvik/system/DexFile;")),
        Marker("sms_fraud", "Sends or intercepts SMS", 30, "trojan",
            listOf("Landroid/telephony/SmsManager;", "Landroid/provider/Telephony\$Sms;", "sendTextMessage", "sendMultipartTextMessage")),
        Marker("accessibility_abuse", "Drives other apps via Accessibility", 28, "trojan",
            listOf("Landroid/accessibilityservice/AccessibilityService;", "performGlobalAction", "dispatchGesture", "getRootInActiveWindow")),
        Marker("overlay_phishing", "Draws system overlay windows", 22, "trojan",
            listOf("TYPE_APPLICATION_OVERLAY", "TYPE_SYSTEM_ALERT", "Landroid/view/WindowManager;"), true),
        Marker("device_admin_abuse", "Exercises Device Admin APIs", 20, "trojan",
            listOf("Landroid/app/admin/DevicePolicyManager;", "lockNow", "wipeData")),
        Marker("screen_capture", "Captures the screen", 14, "spyware",
            listOf("Landroid/media/projection/MediaProjection;", "createScreenCaptureIntent")),
        Marker("device_identifiers", "Harvests device identifiers", 12, "spyware",
            listOf("getSubscriberId", "getSimSerialNumber", "getDeviceId")),
        Marker("crypto_miner", "Contains cryptocurrency miner code", 40, "riskware",
            listOf("stratum+tcp", "xmrig", "minerd", "coinhive", "monero")),
        Marker("shell_exec", "Executes shell commands", 18, "trojan",
            listOf("Ljava/lang/Runtime;->exec", "/system/bin/su", "/system/xbin/su")),
        Marker("telegram_c2", "Uses Telegram as a control channel", 18, "trojan",
            listOf("api.telegram.org/bot")),
    )

    private val packerDexMarkers: List<Marker> = listOf(
        Marker("packer_tencent", "Tencent Legu packer", 18, "riskware",
            listOf("Lcom/tencent/StubShell", "com/tencent/StubShell/TxAppEntry")),
        Marker("packer_qihoo", "Qihoo 360 shell", 18, "riskware",
            listOf("Lcom/qihoo/util/", "Lcom/stub/StubApp")),
        Marker("packer_secneo", "SecNeo / Bangcle packer", 18, "riskware",
            listOf("com/secneo/apkwrapper")),
        Marker("packer_ali", "Ali / Taobao protect", 18, "riskware",
            listOf("com/ali/mobisecenhance", "com/taobao/wireless/security")),
        Marker("packer_baidu", "Baidu protect packer", 18, "riskware",
            listOf("com/baidu/protect")),
        Marker("packer_ijiami", "Ijiami packer", 18, "riskware",
            listOf("s/h/e/l/l", "com/ijiami")),
        Marker("packer_wrapper", "Generic loader stub", 16, "riskware",
            listOf("WrapperProxyApplication", "com/wrapper/proxyapplication")),
    )

    private val packerLibMarkers: Map<String, String> = mapOf(
        "libjiagu" to "Tencent Legu packer",
        "libshell" to "Qihoo 360 shell",
        "libdexhelper" to "Ijiami packer",
        "libmobisec" to "Ali protect packer",
        "libnsafer" to "SecNeo packer",
        "libbaiduprotect" to "Baidu protect packer",
        "libtup" to "Tencent packer",
        "libexec.so" to "Encrypted payload loader",
    )

    private data class Marker(
        val id: String,
        val label: String,
        val weight: Int,
        val category: String,
        val needles: List<String>,
        val requireAll: Boolean = false,
    )

    /**
     * Analyze a single installed package. Pure static analysis over the APK
     * archive; returns null when no signals are found or the score stays
     * below [PUA_THRESHOLD].
     */
    fun analyze(
        apk: File,
        packageName: String,
        label: String,
        permissions: Set<String>,
        pi: PackageInfo,
    ): Analysis? {
        val signals = ArrayList<Signal>(6)

        // 1. Permission signals.
        signals += permissionSignals(permissions)

        // 2. Certificate signals.
        signals += certificateSignals(pi)

        // 3. Archive signals — known packer/loader libraries under lib/ and assets/.
        collectArchiveSignals(apk, signals)

        // 4. DEX string heuristics.
        collectDexSignals(apk, signals)

        if (signals.isEmpty()) return null

        // The sum is capped at 100. For example, sms_fraud 30 + accessibility_abuse 28 +
        // perm_sms_internet 15 = 73, which reaches CRITICAL_THRESHOLD.
        val rawScore = signals.sumOf { it.weight }.coerceAtMost(100)
        // crypto_miner (40) is the only signal that reaches this threshold on its own.
        if (rawScore < PUA_THRESHOLD) return null
        // Dominant category: the signal with the highest weight wins.
        val category = signals.maxByOrNull { it.weight }?.category ?: "riskware"
        return Analysis(packageName, label, signals, rawScore, category)
    }

    private fun permissionSignals(permissions: Set<String>): List<Signal> {
        val out = ArrayList<Signal>(2)
        val sms = permissions.any {
            it == "android.permission.RECEIVE_SMS" || it == "android.permission.SEND_SMS" || it == "android.permission.READ_SMS"
        }
        val inet = permissions.contains("android.permission.INTERNET")
        if (sms && inet) {
            out += Signal("perm_sms_internet", "SMS permission combined with Internet", 15, "trojan")
        }
        val installPkg = permissions.contains("android.permission.REQUEST_INSTALL_PACKAGES")
        val sysAlert = permissions.contains("android.permission.SYSTEM_ALERT_WINDOW")
        if (installPkg && sysAlert) {
            out += Signal("perm_install_overlay", "Installs apps and draws overlays", 15, "riskware")
        }
        return out
    }

    private fun certificateSignals(pi: PackageInfo): List<Signal> {
        val out = ArrayList<Signal>(2)
        val certs = runCatching {
            // Any failure here, or no signers at all, yields an empty list and no certificate
            // signals.
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION") pi.signatures
            }
            signers?.mapNotNull { sig ->
                runCatching {
                    // A signer that does not parse as X.509 is dropped on its own; the others are
                    // kept.
                    CertificateFactory.getInstance("X.509").generateCertificate(
                        ByteArrayInputStream(sig.toByteArray()),
                    ) as X509Certificate
                }.getOrNull()
            }
        }.getOrNull().orEmpty()
        if (certs.isEmpty()) return out

        // Any signer whose subject name contains this text counts, ignoring case.
        if (certs.any { it.subjectX500Principal.name.contains("CN=Android Debug", ignoreCase = true) }) {
            out += Signal("cert_debug", "Signed with a debug certificate", 20, "riskware")
        }
        // Span from the earliest notBefore to the latest notAfter, in days.
        val validityDays = (certs.maxOf { it.notAfter.time } - certs.minOf { it.notBefore.time }) / (24L * 60 * 60 * 1000)
        if (validityDays in 1L..364L) {
            out += Signal("cert_validity_short", "Certificate valid for under a year", 8, "riskware")
        } else if (validityDays > 40L * 365L) {
            out += Signal("cert_validity_long", "Certificate validity window is implausible", 8, "riskware")
        }
        return out
    }

    private fun collectArchiveSignals(apk: File, signals: MutableList<Signal>) {
        // Failures while reading the archive are swallowed; signals added before the failure stay
        // in the list.
        runCatching {
            ZipFile(apk).use { zip ->
                val packersFound = HashSet<String>()
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val rawName = entries.nextElement().name
                    val name = rawName.lowercase()
                    if (!name.startsWith("lib/") && !name.startsWith("assets/")) continue
                    for ((fragment, label) in packerLibMarkers) {
                        // add returns false for a fragment already seen, so each fragment adds one
                        // signal per APK however many entries contain it.
                        if (name.contains(fragment) && packersFound.add(fragment)) {
                            signals += Signal("packer_lib_$fragment", label, 18, "riskware")
                        }
                    }
                    // Once every fragment has been found nothing more can be added, so the scan
                    // stops early.
                    if (packersFound.size >= packerLibMarkers.size) break
                }
            }
        }
    }

    private fun collectDexSignals(apk: File, signals: MutableList<Signal>) {
        // A read or parse failure only drops DEX signals; the earlier signals still count.
        val blob = runCatching { buildDexBlob(apk) }.getOrNull() ?: return
        if (blob.isEmpty()) return
        // The string table holds a class and a method name apart, so "Class;->method" needs both
        // entries, the method name as a whole one.
        fun found(needle: String) = needle.split("->").let { p ->
            p[0] in blob && (p.size == 1 || blob.startsWith("${p[1]}\n") || "\n${p[1]}\n" in blob)
        }
        for (marker in dexMarkers + packerDexMarkers) {
            // overlay_phishing is the only marker with requireAll, so it needs all three needles;
            // every other marker fires on any one. Each marker adds at most one signal.
            val hit = if (marker.requireAll) marker.needles.all(::found) else marker.needles.any(::found)
            if (hit) signals += Signal(marker.id, marker.label, marker.weight, marker.category)
        }
    }

    /**
     * Build a newline-separated blob of the strings from every
     * `classesN.dex` entry (capped by budget), suitable for substring lookups.
     */
    private fun buildDexBlob(apk: File): String = ZipFile(apk).use { zip ->
        val sb = StringBuilder(256 * 1024)
        var scanned = 0
        var dexFiles = 0
        var maxStrings = MaxStringsPerApp
        val entries = zip.entries()
        // The loop ends as soon as any budget is spent: blob chars, bytes read, strings kept, or
        // dex files read.
        while (entries.hasMoreElements() && sb.length < MaxBlobChars && scanned < MaxDexBytesPerApp && maxStrings > 0 && dexFiles < MaxDexFiles) {
            val e = entries.nextElement()
            val n = e.name
            // Only top-level entries match, since a path inside a directory cannot start with
            // "classes".
            val isDex = n.startsWith("classes") && n.endsWith(".dex")
            if (!isDex) continue
            val size = e.size
            // ZipEntry.size is -1 when the archive does not record the uncompressed size; such
            // entries are skipped along with empty ones.
            if (size <= 0 || size > MaxDexBytesPerFile) continue
            // A file that would overrun the remaining byte budget is skipped, not truncated. A
            // later, smaller dex may still fit: with 5 MiB scanned, a 2 MiB file is skipped and a
            // 1 MiB one is read.
            if (size > MaxDexBytesPerApp - scanned) continue

            val bytes = zip.getInputStream(e).use { it.readBytes() }
            scanned += bytes.size
            dexFiles++
            val strings = extractStrings(bytes, maxStrings, MaxBlobChars - sb.length).also { v ->
                v.asSequence().count { it == '\n' }.also { lines -> maxStrings -= lines }
            }
            sb.append(strings)
        }
        sb.toString()
    }

    /**
     * Minimal DEX string-id reader. Parses:
     * `dex` header (`0x70` bytes) → `string_ids` (index table) → `string_data` items.
     */
    private fun extractStrings(bytes: ByteArray, maxStrings: Int, maxChars: Int): String {
        // Magic: "dex\n" at offset 0.
        if (bytes.size < 0x70 || maxStrings <= 0 || maxChars <= 0) return ""
        if (bytes[0] != 'd'.code.toByte() || bytes[1] != 'e'.code.toByte() ||
            bytes[2] != 'x'.code.toByte() || bytes[3] != 0x0a.toByte()
        ) {
            return ""
        }
        val stringIdsSize = readIntLe(bytes, 0x38)
        val stringIdsOff = readIntLe(bytes, 0x3c)
        // This also rejects the -1 that readIntLe returns when the header is out of range.
        if (stringIdsSize <= 0 || stringIdsOff <= 0) return ""
        // The bound is computed in Long so a large id count times 4 cannot overflow Int; passing
        // it keeps every index read below inside the array. For example, 1,000 ids at offset 0x70
        // need at least 0x70 + 4,000 bytes.
        if (stringIdsOff + stringIdsSize * 4L > bytes.size) return ""

        // At most maxStrings ids are visited in this file, but the caller only charges the strings
        // actually kept.
        val limit = minOf(stringIdsSize, maxStrings)
        val sb = StringBuilder(minOf(maxChars, 128 * 1024))
        for (i in 0 until limit) {
            if (sb.length >= maxChars) break
            val strDataOff = readIntLe(bytes, stringIdsOff + i * 4)
            if (strDataOff <= 0 || strDataOff >= bytes.size) continue

            // string_data starts with a uleb128 utf16 length; skip it.
            var p = strDataOff
            var skipped = 0
            // A uleb128 for a 32-bit value has at most 5 bytes; the loop stops after the first
            // byte without the 0x80 continuation bit.
            while (p < bytes.size && skipped < 5) {
                val b = bytes[p].toInt()
                p++
                skipped++
                if ((b and 0x80) == 0) break
            }

            // NUL-terminated MUTF-8; every byte is appended as a single char.
            val end = run {
                var q = p
                // Without a NUL terminator the string runs to the end of the file.
                while (q < bytes.size && bytes[q] != 0.toByte()) q++
                q
            }
            val len = end - p
            // Strings outside 3..200 bytes are dropped whole, so a needle that occurs only inside
            // a longer string is never found.
            if (len !in 3..200) continue

            var k = p
            while (k < end) {
                // Each byte becomes one char, so ASCII needles match exactly, while a multi-byte
                // MUTF-8 sequence turns into several unrelated chars.
                sb.append((bytes[k].toInt() and 0xff).toChar())
                k++
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    private fun readIntLe(bytes: ByteArray, offset: Int): Int {
        // The -1 for an out-of-range offset is rejected by callers, which treat non-positive
        // values as invalid.
        if (offset < 0 || offset + 4 > bytes.size) return -1
        return (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)
    }
}
