package com.veldevan.privacypro.data.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.google.android.gms.tasks.Task
import com.veldevan.privacypro.BuildConfig
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume

const val PlayStoreListingUrl = "https://play.google.com/store/apps/details?id=com.veldevan.privacypro"
const val VersionManifestUrl = BuildConfig.VERSION_MANIFEST_URL

private const val PREFS_FILE = "privacypro_app_update"
private const val KEY_SKIPPED_VERSION = "skipped_version_code"
private const val KEY_MANIFEST_JSON = "manifest_json"
private const val KEY_MANIFEST_FETCHED_AT = "manifest_fetched_at"

/** Manifest cache TTL (6h); {@code checkForAppUpdate(forceRefresh = true)} skips it. */
private const val MANIFEST_TTL_MS = 6L * 60 * 60 * 1000

private const val PLAY_UPDATE_REQUEST_CODE = 49073

// region Public helpers

fun installedVersionCode(context: Context): Int = runCatching {
    val pm = context.packageManager
    val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(context.packageName, 0)
    }
    // toInt() keeps only the low 32 bits of longVersionCode, so any versionCodeMajor part is
    // dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
    else @Suppress("DEPRECATION") info.versionCode
}.getOrDefault(0)

/** True only when the package was installed by the Play Store installer. Sideloads return false. */
fun isInstalledFromPlay(context: Context): Boolean = runCatching {
    val pm = context.packageManager
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        pm.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
    }
    installer == "com.android.vending"
}.getOrDefault(false)

/**
 * 0 means nothing has been skipped. Read failures also give 0.
 */
fun skippedUpdateVersionCode(context: Context): Int =
    runCatching { updatePrefs(context).getInt(KEY_SKIPPED_VERSION, 0) }.getOrDefault(0)

fun skipAppUpdate(context: Context, versionCode: Int) {
    runCatching {
        updatePrefs(context).edit().putInt(KEY_SKIPPED_VERSION, versionCode).apply()
    }
}

/**
 * Probes for a newer release without showing UI. Checks the Google Play in-app-update API (only for
 * Play installs) and the self-hosted manifest, then takes whichever advertises the higher
 * versionCode. Returns null if that code is already installed, skipped, or not advertised anywhere.
 */
suspend fun checkForAppUpdate(context: Context, forceRefresh: Boolean = false): PendingAppUpdate? {
    val installedCode = installedVersionCode(context)
    val fromPlay = isInstalledFromPlay(context)

    val playCode = if (fromPlay) {
        // Play errors become null so that the manifest can still supply an update.
        runCatching { playLatestVersionCode(context) }.getOrNull()
    } else {
        null
    }

    // readManifest can do blocking HTTP and preference reads, so it runs off the caller's thread.
    val manifest = withContext(Dispatchers.IO) { readManifest(context, forceRefresh) }
    // A missing source counts as 0, so with Play null and a manifest code of 42, bestCode is 42;
    // if both are missing, bestCode is 0 and the check below returns null.
    val bestCode = maxOf(playCode ?: 0, manifest?.versionCode ?: 0)
    if (bestCode <= installedCode) return null
    // A skip hides that code and anything older. After skipping 42, an advertised 42 stays hidden
    // but 43 is offered.
    if (bestCode <= skippedUpdateVersionCode(context)) return null

    // Name and changelog only come from the manifest, and only when it advertises the best code.
    val manifestMatchesBest = manifest != null && manifest.versionCode == bestCode
    return PendingAppUpdate(
        versionCode = bestCode,
        versionName = if (manifestMatchesBest) manifest?.versionName else null,
        changelog = if (manifestMatchesBest) manifest?.changelog else null,
        storeUrl = manifest?.storeUrl,
        canUsePlayFlow = fromPlay,
    )
}

/**
 * Kicks off Google Play's Flexible in-app update. Returns false when no flexible update is
 * available or the flow could not be started.
 */
suspend fun startPlayFlexibleUpdate(activity: Activity): Boolean {
    val manager = AppUpdateManagerFactory.create(activity)
    val info = awaitResult(manager.appUpdateInfo) ?: return false
    if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return false
    if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return false
    val options = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
    // Exceptions thrown while starting the flow are reported as false rather than propagated.
    return runCatching {
        manager.startUpdateFlowForResult(
            info,
            activity,
            options,
            PLAY_UPDATE_REQUEST_CODE,
        )
    }.getOrDefault(false)
}

fun openAppStore(context: Context, url: String?) {
    // A null or blank URL falls back to the Play listing.
    val target = url?.takeIf { it.isNotBlank() } ?: PlayStoreListingUrl
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
        // This flag is required when the context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // A failure to start, such as no app able to handle the URL, is ignored.
    runCatching { context.startActivity(intent) }
}

// endregion

// region Play in-app update helpers

/**
 * Returns the Play-advertised versionCode when a newer build is available AND the Flexible flow is
 * allowed; null otherwise (including "up to date").
 */
private suspend fun playLatestVersionCode(context: Context): Int? {
    val info = playUpdateInfo(context) ?: return null
    if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return null
    if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) return null
    return info.availableVersionCode()
}

private suspend fun playUpdateInfo(context: Context): AppUpdateInfo? =
    awaitResult(AppUpdateManagerFactory.create(context).getAppUpdateInfo())

/**
 * Bridges a Play Services Task into a suspend call, treating failure/cancellation as null.
 * Suspends until the Task resolves.
 */
private suspend fun <T> awaitResult(task: Task<T>): T? =
    suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener { done ->
            if (cont.isActive) cont.resume(if (done.isSuccessful) done.result else null)
        }
    }

// endregion

// region Manifest helpers

private fun readManifest(context: Context, forceRefresh: Boolean): VersionManifest? {
    val prefs = updatePrefs(context)
    val now = System.currentTimeMillis()
    val cached = prefs.getString(KEY_MANIFEST_JSON, null)
    val cachedAt = prefs.getLong(KEY_MANIFEST_FETCHED_AT, 0L)

    // Fresh cache hit skips the network.
    if (!forceRefresh && cached != null && now - cachedAt < MANIFEST_TTL_MS) {
        return parseManifest(cached)
    }

    // httpGet returns "" on a non-2xx status, so a blank body is handled like a network failure
    // and leaves the cache untouched.
    val fetched = runCatching { httpGet(VersionManifestUrl) }.getOrNull()
    if (!fetched.isNullOrBlank()) {
        prefs.edit()
            .putString(KEY_MANIFEST_JSON, fetched)
            .putLong(KEY_MANIFEST_FETCHED_AT, now)
            .apply()
        return parseManifest(fetched)
    }
    // Network failed — return whatever is cached (possibly stale) rather than nothing.
    return cached?.let { parseManifest(it) }
}

private fun parseManifest(raw: String): VersionManifest? = runCatching {
    val obj = JSONObject(raw)
    val code = obj.optInt("versionCode", 0)
    // A missing, zero or negative versionCode makes the whole manifest count as absent.
    if (code <= 0) return@runCatching null
    VersionManifest(
        versionCode = code,
        versionName = obj.optString("versionName").takeIf { it.isNotBlank() },
        changelog = obj.optString("changelog").takeIf { it.isNotBlank() },
        storeUrl = obj.optString("storeUrl").takeIf { it.isNotBlank() },
    )
}.getOrNull()

private fun httpGet(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    return try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        val code = connection.responseCode
        if (code !in 200..299) return ""
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        // This runs on the early non-2xx return as well.
        connection.disconnect()
    }
}

private fun updatePrefs(context: Context) =
    context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

// endregion
