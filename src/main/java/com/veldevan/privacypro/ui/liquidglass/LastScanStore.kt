package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.scan.DefinitionsAvailability
import com.veldevan.privacypro.data.scan.loadInstalledDefinitions
import java.text.DateFormat
import java.util.Date

private const val PREFS_FILE = "privacypro_scan"
private const val KEY_STATUS = "last_scan_status"
private const val KEY_SCORE = "last_scan_score"
private const val KEY_ISSUE_SIG = "last_scan_issue_sig"
internal const val KEY_ACKNOWLEDGED = "acknowledged_issues"

/** The scan prefs: the last result the user scanned, and the issues marked done. */
internal fun scanPrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

/** Status of the last scan the user ran, or null when none is kept. */
internal fun loadLastScanStatus(context: Context): DeviceProtectionStatus? =
    scanPrefs(context).getString(KEY_STATUS, null)?.let { name -> DeviceProtectionStatus.entries.firstOrNull { it.name == name } }

/** Score of the last scan, or null when none is kept. */
internal fun loadLastScanScore(context: Context): Int? =
    scanPrefs(context).takeIf { it.contains(KEY_SCORE) }?.getInt(KEY_SCORE, 0)

/** The quick-scan risk signature taken when the last scan was kept (see currentQuickScanRiskSig). */
internal fun loadLastScanIssueSig(context: Context): String? =
    scanPrefs(context).getString(KEY_ISSUE_SIG, null)

/** Keeps a scan the user ran, with the quick-scan risk signature of that moment. */
internal fun saveLastScanResult(context: Context, result: ScanResult, issueSig: String) {
    scanPrefs(context).edit()
        .putString(KEY_STATUS, result.status.name)
        .putInt(KEY_SCORE, result.score)
        .putString(KEY_ISSUE_SIG, issueSig)
        .apply()
}

/** Forgets the kept scan (its risks are gone), so the live status counts alone. */
internal fun clearLastScanResult(context: Context) {
    scanPrefs(context).edit().remove(KEY_STATUS).remove(KEY_SCORE).remove(KEY_ISSUE_SIG).apply()
}

/** State writer used by refreshProtectionStatus. */
internal fun setCurrentProtectionStatus(s: MutableState<DeviceProtectionStatus>, v: DeviceProtectionStatus) {
    s.value = v
}

/** State writer used by refreshProtectionStatus. */
internal fun setLastScanResult(s: MutableState<ScanResult?>, v: ScanResult?) {
    s.value = v
}

/** State writer used by the definitions refreshers. */
fun setDefsLabel(s: MutableState<String>, v: String) {
    s.value = v
}

/** State writer used by refreshDefsStatusIfVisible. */
fun setDefsAvailability(s: MutableState<DefinitionsAvailability>, v: DefinitionsAvailability) {
    s.value = v
}

/** State reader used by refreshDefsStatusIfVisible. */
fun isScanSheetVisible(s: MutableState<Boolean>): Boolean = s.value

/** The scan sheet's definitions line: version, signature count and date, or that none are installed. */
fun formatDefsLabel(context: Context): String {
    val definitions = loadInstalledDefinitions(context) ?: return context.getString(R.string.scan_av_defs_none)
    val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(definitions.updatedAtMs))
    return context.getString(R.string.scan_av_defs_version_fmt, definitions.version, definitions.threats.size, date)
}
