package com.veldevan.privacypro.ui.liquidglass

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.scan.ApkStaticAnalyzer
import com.veldevan.privacypro.data.scan.ThreatDef
import com.veldevan.privacypro.data.scan.ThreatDefinitions
import com.veldevan.privacypro.data.scan.loadInstalledDefinitions
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How an open issue weighs on the status: Critical makes it Danger, Warning NeedAttention, Info neither. */
internal enum class IssueTier { Critical, Warning, Info }

/** The scan step an issue comes from; a selective scan runs only the steps picked. */
internal enum class IssueCategory { Integrity, Settings, Apps }

/**
 * Runs the scan steps of [mode] (a selective scan runs only [selected]) and scores the issues.
 * Only the apps step differs by depth: quick matches the definitions, full and selective also
 * hash every APK and run [ApkStaticAnalyzer]. [onProgress] gets the share done and the step label.
 */
internal suspend fun computeScan(
    context: Context,
    mode: ScanMode,
    onProgress: ((progress: Float, stepLabel: Int) -> Unit)?,
    selected: Set<IssueCategory> = IssueCategory.entries.toSet(),
): ScanResult = withContext(Dispatchers.Default) {
    val steps = listOf(
        IssueCategory.Integrity to R.string.scan_step_integrity,
        IssueCategory.Settings to R.string.scan_step_settings,
        IssueCategory.Apps to R.string.scan_step_apps,
    ).filter { mode != ScanMode.Selective || it.first in selected }
    val issues = mutableListOf<ScanIssue>()
    steps.forEachIndexed { index, (category, label) ->
        onProgress?.invoke(index.toFloat() / steps.size, label)
        issues += when (category) {
            IssueCategory.Integrity -> scanDeviceIntegrity(context)
            IssueCategory.Settings -> scanRiskySettings(context)
            IssueCategory.Apps -> antivirusSweep(context, deep = mode != ScanMode.Quick).issues
        }
    }
    onProgress?.invoke(1f, R.string.scan_step_finalizing)
    val risks = dropAcknowledgedIssues(context, issues.filterNot { it.good })
    val status = when {
        risks.any { it.tier == IssueTier.Critical } -> DeviceProtectionStatus.Danger
        risks.any { it.tier == IssueTier.Warning } -> DeviceProtectionStatus.NeedAttention
        else -> DeviceProtectionStatus.Best
    }
    // Each open issue costs four points per severity step, so one severe threat (10) costs 40.
    ScanResult(status, (100 - risks.sumOf { it.severity * 4 }).coerceIn(0, 100), issues)
}

/** Security patch age, root and test-build signs, screen lock and storage encryption. */
internal fun scanDeviceIntegrity(context: Context): List<ScanIssue> {
    val issues = mutableListOf<ScanIssue>()
    val securityFix = FixPayload(context.getString(R.string.scan_fix_security), Intent(Settings.ACTION_SECURITY_SETTINGS))

    val patchDate = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(Build.VERSION.SECURITY_PATCH) }.getOrNull()
    if (patchDate != null) {
        val ageDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - patchDate.time)
        val updateFix = FixPayload(context.getString(R.string.scan_fix_about_phone), Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
        issues += when {
            ageDays > 365 -> issue(context, R.string.scan_issue_patch_old_title, R.string.scan_issue_patch_detail, 6, IssueTier.Warning, IssueCategory.Integrity, fix = updateFix)
            ageDays > 90 -> issue(context, R.string.scan_issue_patch_update_title, R.string.scan_issue_patch_detail, 3, IssueTier.Info, IssueCategory.Integrity, fix = updateFix, ackKey = "patch:${Build.VERSION.SECURITY_PATCH}")
            else -> good(context, R.string.scan_issue_patch_good_title, R.string.scan_issue_patch_good_detail, IssueCategory.Integrity)
        }
    }

    val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk")
    issues += if (suPaths.any { File(it).exists() }) {
        issue(context, R.string.scan_issue_root_title, R.string.scan_issue_root_detail, 9, IssueTier.Critical, IssueCategory.Integrity)
    } else {
        good(context, R.string.scan_issue_root_good_title, R.string.scan_issue_root_good_detail, IssueCategory.Integrity)
    }
    if (Build.TAGS?.contains("test-keys") == true) {
        issues += issue(context, R.string.scan_issue_test_build_title, R.string.scan_issue_test_build_detail, 5, IssueTier.Warning, IssueCategory.Integrity)
    }

    val keyguard = context.getSystemService(KeyguardManager::class.java)
    issues += if (keyguard?.isDeviceSecure == true) {
        good(context, R.string.scan_issue_screenlock_good_title, R.string.scan_issue_screenlock_good_detail, IssueCategory.Integrity)
    } else {
        issue(context, R.string.scan_issue_screenlock_title, R.string.scan_issue_screenlock_detail, 6, IssueTier.Warning, IssueCategory.Integrity,
            fix = FixPayload(context.getString(R.string.scan_fix_screen_lock), Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)))
    }

    val encryption = context.getSystemService(DevicePolicyManager::class.java)?.storageEncryptionStatus
    val encrypted = encryption == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
        encryption == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER ||
        encryption == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
    issues += if (encrypted) {
        good(context, R.string.scan_issue_encrypt_good_title, R.string.scan_issue_encrypt_good_detail, IssueCategory.Integrity)
    } else {
        issue(context, R.string.scan_issue_encrypt_title, R.string.scan_issue_encrypt_detail, 5, IssueTier.Warning, IssueCategory.Integrity, fix = securityFix)
    }
    return issues
}

/** USB debugging, developer options, accessibility services, device admins and install rights. */
internal fun scanRiskySettings(context: Context): List<ScanIssue> {
    val issues = mutableListOf<ScanIssue>()
    val resolver = context.contentResolver
    val developerFix = FixPayload(context.getString(R.string.scan_fix_developer), Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))

    issues += if (Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1) {
        issue(context, R.string.scan_issue_adb_title, R.string.scan_issue_adb_detail, 5, IssueTier.Warning, IssueCategory.Settings, fix = developerFix)
    } else {
        good(context, R.string.scan_issue_adb_good_title, R.string.scan_issue_adb_good_detail, IssueCategory.Settings)
    }
    if (Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
        // Developers keep these on on purpose, so the issue can be marked done.
        issues += issue(context, R.string.scan_issue_dev_options_title, R.string.scan_issue_dev_options_detail, 2, IssueTier.Info, IssueCategory.Settings, fix = developerFix, ackKey = "dev_options")
    }

    // Ack keys carry the current set, so a newly enabled service or admin shows up again.
    val services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
    if (services.isNotBlank()) {
        issues += issue(context, R.string.scan_issue_accessibility_title, R.string.scan_issue_accessibility_detail, 4, IssueTier.Warning, IssueCategory.Settings,
            fix = FixPayload(context.getString(R.string.scan_fix_accessibility), Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)), ackKey = "accessibility:$services")
    }
    val admins = context.getSystemService(DevicePolicyManager::class.java)?.activeAdmins.orEmpty()
        .map { it.packageName }.filter { it != context.packageName }.sorted()
    if (admins.isNotEmpty()) {
        issues += issue(context, R.string.scan_issue_admin_title, R.string.scan_issue_admin_detail, 3, IssueTier.Info, IssueCategory.Settings,
            fix = FixPayload(context.getString(R.string.scan_fix_admins), Intent("android.settings.DEVICE_ADMIN_SETTINGS")), ackKey = "admins:${admins.joinToString(",")}")
    }
    val installers = userPackages(context, PackageManager.GET_PERMISSIONS)
        .filter { "android.permission.REQUEST_INSTALL_PACKAGES" in it.requestedPermissions.orEmpty() }
    if (installers.isNotEmpty()) {
        issues += issue(context, R.string.scan_issue_installs_title, R.string.scan_issue_installs_detail, 3, IssueTier.Info, IssueCategory.Settings,
            fix = FixPayload(context.getString(R.string.scan_fix_unknown_sources), Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)),
            ackKey = "installs:${installers.map { it.packageName }.sorted().joinToString(",")}", apps = installers.map { label(context, it) })
    }
    return issues
}

/** The quick sweep of the installed apps: threat definitions and risky permission sets. */
internal fun scanInstalledApps(context: Context): List<ScanIssue> = antivirusSweep(context, deep = false).issues

/**
 * Matches each app installed by the user against the installed threat definitions; a [deep]
 * sweep also hashes every APK and runs the static analyzer on up to [ApkStaticAnalyzer.MaxAppsPerScan].
 */
internal fun antivirusSweep(context: Context, deep: Boolean): AntivirusSweepResult {
    val definitions = loadInstalledDefinitions(context)
    val issues = mutableListOf<ScanIssue>()
    val flagged = linkedSetOf<String>()
    val riskyApps = mutableListOf<String>()
    var analyzed = 0
    val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or
        PackageManager.GET_RECEIVERS or signingFlag()
    for (pi in userPackages(context, flags)) {
        val name = label(context, pi)
        val permissions = pi.requestedPermissions.orEmpty().toSet()
        val apk = pi.applicationInfo?.sourceDir?.let(::File)?.takeIf { it.canRead() }
        val threat = definitions?.let { matchDefinitions(it, pi, apk, deep) }
        val analysis = if (threat == null && deep && apk != null && analyzed < ApkStaticAnalyzer.MaxAppsPerScan) {
            analyzed++
            ApkStaticAnalyzer.analyze(apk, pi.packageName, name, permissions, pi)
        } else null
        val uninstall = FixPayload(context.getString(R.string.scan_fix_uninstall), Intent(Intent.ACTION_DELETE, Uri.parse("package:${pi.packageName}")))
        when {
            threat != null -> {
                flagged += pi.packageName
                issues += ScanIssue(
                    title = context.getString(R.string.scan_av_threat_title_fmt, name),
                    detail = context.getString(R.string.scan_av_threat_detail_fmt, threat.name, context.getString(categoryLabel(threat.category))),
                    severity = threat.severity, tier = IssueTier.Critical, category = IssueCategory.Apps, fix = uninstall,
                )
            }
            analysis != null -> {
                flagged += pi.packageName
                issues += ScanIssue(
                    title = context.getString(R.string.scan_pua_title_fmt, name),
                    detail = context.getString(R.string.scan_pua_detail_fmt, analysis.riskScore, analysis.signals.joinToString { it.label }),
                    severity = analysis.riskScore / 10,
                    tier = if (analysis.riskScore >= ApkStaticAnalyzer.CRITICAL_THRESHOLD) IssueTier.Critical else IssueTier.Warning,
                    category = IssueCategory.Apps, fix = uninstall, ackKey = "pua:${pi.packageName}:${analysis.riskScore}",
                )
            }
            hasHighRiskPermissions(permissions) -> riskyApps += name
        }
    }
    if (riskyApps.isNotEmpty()) {
        issues += issue(context, R.string.scan_issue_permissions_title, R.string.scan_issue_permissions_detail, 4, IssueTier.Warning, IssueCategory.Apps,
            fix = FixPayload(context.getString(R.string.scan_fix_app_info), Intent(Settings.ACTION_APPLICATION_SETTINGS)),
            ackKey = "permissions:${riskyApps.sorted().joinToString(",")}", apps = riskyApps)
    }
    if (flagged.isEmpty()) {
        issues += good(context, R.string.scan_av_no_threats_title, R.string.scan_av_no_threats_detail, IssueCategory.Apps)
    }
    return AntivirusSweepResult(issues, flagged)
}

/** The open issues of a quick scan, in scan order, acknowledged ones included. */
internal suspend fun detectIssues(context: Context): List<ScanIssue> =
    collectDetectedIssues(context).filterNot { it.good }

/** Leaves out the issues the user marked done (by their ack key); issues without a key always stay. */
internal fun dropAcknowledgedIssues(context: Context, issues: List<ScanIssue>): List<ScanIssue> {
    val acknowledged = scanPrefs(context).getStringSet(KEY_ACKNOWLEDGED, emptySet()).orEmpty()
    return issues.filter { it.ackKey == null || it.ackKey !in acknowledged }
}

/** Marks an issue done, so later scans leave it out of the status and the fixes. */
internal fun acknowledgeIssue(context: Context, ackKey: String) {
    val prefs = scanPrefs(context)
    val keys = prefs.getStringSet(KEY_ACKNOWLEDGED, emptySet()).orEmpty() + ackKey
    prefs.edit().putStringSet(KEY_ACKNOWLEDGED, keys).apply()
}

/**
 * What a quick scan finds open right now, as one string: blank when nothing is open. Saved with a
 * scan, it tells a later start whether anything changed since.
 */
internal suspend fun currentQuickScanRiskSig(context: Context): String =
    dropAcknowledgedIssues(context, detectIssues(context)).map { it.ackKey ?: it.title }.sorted().joinToString("\n")

/** The first definition an app matches: package name, signing certificate, component, then APK hash. */
private fun matchDefinitions(definitions: ThreatDefinitions, pi: PackageInfo, apk: File?, deep: Boolean): ThreatDef? {
    definitions.matchPackageName(pi.packageName)?.let { return it }
    for (cert in signingCertHashes(pi)) definitions.matchSigningCert(cert)?.let { return it }
    if (definitions.hasComponentSignatures) {
        val components = pi.activities.orEmpty().map { it.name } + pi.services.orEmpty().map { it.name } + pi.receivers.orEmpty().map { it.name }
        for (component in components) definitions.matchComponent(pi.packageName, component)?.let { return it }
    }
    // A quick scan hashes only APKs whose size a hash signature names; a deep one hashes them all.
    if (apk != null && (deep || definitions.hasApkOfSize(apk.length()))) {
        runCatching { sha256(apk.readBytes()) }.getOrNull()?.let { hash -> definitions.matchApkHash(hash)?.let { return it } }
    }
    return null
}

/** The same permission sets ApkStaticAnalyzer weighs: SMS with Internet, installs with overlays. */
private fun hasHighRiskPermissions(permissions: Set<String>): Boolean {
    val sms = permissions.any { it == "android.permission.RECEIVE_SMS" || it == "android.permission.SEND_SMS" || it == "android.permission.READ_SMS" }
    return (sms && "android.permission.INTERNET" in permissions) ||
        ("android.permission.REQUEST_INSTALL_PACKAGES" in permissions && "android.permission.SYSTEM_ALERT_WINDOW" in permissions)
}

/** Apps the user installed (system apps and this app left out). */
private fun userPackages(context: Context, flags: Int): List<PackageInfo> =
    runCatching { context.packageManager.getInstalledPackages(flags) }.getOrDefault(emptyList()).filter {
        it.packageName != context.packageName && (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == 0
    }

@Suppress("DEPRECATION")
private fun signingFlag(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

/** SHA-256 of each signing certificate, the form signing_cert definitions are written in. */
private fun signingCertHashes(pi: PackageInfo): List<String> {
    val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") pi.signatures
    return signers.orEmpty().map { sha256(it.toByteArray()) }
}

private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun label(context: Context, pi: PackageInfo): String =
    pi.applicationInfo?.loadLabel(context.packageManager)?.toString() ?: pi.packageName

/** The definitions' category names; anything unknown reads as malware. */
private fun categoryLabel(category: String): Int = when (category.lowercase()) {
    "trojan" -> R.string.scan_av_cat_trojan
    "spyware" -> R.string.scan_av_cat_spyware
    "adware" -> R.string.scan_av_cat_adware
    "riskware" -> R.string.scan_av_cat_riskware
    else -> R.string.scan_av_cat_malware
}

/** An open issue; [apps] names the apps it concerns, added after the detail. */
private fun issue(
    context: Context, title: Int, detail: Int, severity: Int, tier: IssueTier, category: IssueCategory,
    fix: FixPayload? = null, ackKey: String? = null, apps: List<String> = emptyList(),
): ScanIssue {
    val text = context.getString(detail) + if (apps.isEmpty()) "" else " " + apps.joinToString(", ")
    return ScanIssue(context.getString(title), text, severity, tier, category, fix = fix, ackKey = ackKey)
}

/** A check that passed: shown on the result, never counted. */
private fun good(context: Context, title: Int, detail: Int, category: IssueCategory): ScanIssue =
    ScanIssue(context.getString(title), context.getString(detail), 0, IssueTier.Info, category, good = true)
