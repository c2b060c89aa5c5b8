package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.veldevan.privacypro.MainActivity
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.notifications.hasPostNotificationsPermission
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.requestNotificationPermissionIfNeeded
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val FEATURE_PREFS = "privacypro_features"

/** Stores one feature switch, keyed by the toggle's id. */
suspend fun setFeatureEnabled(context: Context, id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
    context.applicationContext.getSharedPreferences(FEATURE_PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(id, enabled).commit()
}

/** A feature switch as stored, or [default] when the user never set it. */
fun isFeatureEnabled(context: Context, id: String, default: Boolean): Boolean =
    context.applicationContext.getSharedPreferences(FEATURE_PREFS, Context.MODE_PRIVATE).getBoolean(id, default)

/** Opens a system settings page from a toggle's onClick. */
private fun openSystemSettings(context: Context, action: String) {
    runCatching { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** The feature groups of the Feature settings page. The Privacy AI switches are premium only. */
internal fun featureGroups(): List<FeatureGroup> = listOf(
    FeatureGroup(
        "vault", R.string.fs_group_vault_title, R.string.fs_group_vault_subtitle, Icons.Rounded.Lock, GlassAccent,
        listOf(
            // Autofill is switched on in the system settings too; the snack points there.
            FeatureToggle(
                "feature_vault_autofill", "vault", R.string.fs_vault_autofill_title, R.string.fs_vault_autofill_subtitle,
                Icons.Rounded.Password, defaultValue = false,
                onClick = { ctx -> openSystemSettings(ctx, Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE) },
            ),
            FeatureToggle("feature_vault_biometric", "vault", R.string.fs_vault_biometric_title, R.string.fs_vault_biometric_subtitle, Icons.Rounded.Fingerprint, defaultValue = true),
            FeatureToggle("feature_vault_clipboard", "vault", R.string.fs_vault_clipboard_title, R.string.fs_vault_clipboard_subtitle, Icons.Rounded.ContentPaste, defaultValue = true),
            FeatureToggle("feature_vault_autolock", "vault", R.string.fs_vault_autolock_title, R.string.fs_vault_autolock_subtitle, Icons.Rounded.Schedule, defaultValue = true),
        ),
    ),
    FeatureGroup(
        "auth", R.string.fs_group_auth_title, R.string.fs_group_auth_subtitle, Icons.Rounded.Key, Color(0xFF00B8D4),
        listOf(
            FeatureToggle("feature_auth_expiry", "auth", R.string.fs_auth_expiry_title, R.string.fs_auth_expiry_subtitle, Icons.Rounded.Schedule, defaultValue = true),
        ),
    ),
    FeatureGroup(
        "scan", R.string.fs_group_scan_title, R.string.fs_group_scan_subtitle, Icons.Rounded.QrCodeScanner, Color(0xFFFFA726),
        listOf(
            FeatureToggle("feature_scan_auto_open", "scan", R.string.fs_scan_auto_open_title, R.string.fs_scan_auto_open_subtitle, Icons.Rounded.OpenInNew, defaultValue = false),
            FeatureToggle("feature_scan_notifications", "scan", R.string.fs_scan_notifications_title, R.string.fs_scan_notifications_subtitle, Icons.Rounded.NotificationsActive, defaultValue = true),
            FeatureToggle("feature_scan_third_party", "scan", R.string.fs_scan_third_party_title, R.string.fs_scan_third_party_subtitle, Icons.Rounded.Apps, defaultValue = true),
        ),
    ),
    FeatureGroup(
        "ai", R.string.fs_group_ai_title, R.string.fs_group_ai_subtitle, Icons.Rounded.AutoAwesome, Color(0xFF8038B5),
        listOf(
            FeatureToggle("feature_ai_links", "ai", R.string.fs_ai_links_title, R.string.fs_ai_links_subtitle, Icons.Rounded.Link, defaultValue = false, premiumOnly = true),
            FeatureToggle("feature_ai_sms", "ai", R.string.fs_ai_sms_title, R.string.fs_ai_sms_subtitle, Icons.Rounded.Sms, defaultValue = false, premiumOnly = true),
            FeatureToggle("feature_ai_browser", "ai", R.string.fs_ai_browser_title, R.string.fs_ai_browser_subtitle, Icons.Rounded.Public, defaultValue = false, premiumOnly = true),
        ),
    ),
)

/**
 * Per-feature switches, grouped. A premium-only switch opens the paywall ([onUpgradeClick]) for a
 * free user instead of turning on; the scan-notifications switch follows the system permission.
 */
@Composable
fun FeatureSettingsScreen(modifier: Modifier = Modifier, onBack: () -> Unit, onUpgradeClick: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val premium = remember { isPremiumActive(context) }
    // The system permission decides whether scan alerts can show at all.
    val notifEnabled = remember { mutableStateOf(hasPostNotificationsPermission(context)) }
    val groups = remember { featureGroups() }

    Box(modifier.fillMaxSize()) {
        GlassPage(title = stringResource(R.string.screen_features), subtitle = stringResource(R.string.features_header_subtitle), onBack = onBack) {
            groups.forEach { group ->
                GlassSectionTitle(stringResource(group.titleRes))
                group.toggles.forEach { toggle ->
                    val locked = toggle.premiumOnly && !premium
                    val checked = remember(toggle.id) { mutableStateOf(!locked && isFeatureEnabled(context, toggle.id, toggle.defaultValue)) }
                    if (toggle.id == "feature_scan_notifications") {
                        LaunchedEffect(notifEnabled.value) { if (!notifEnabled.value) syncCheckedFromNotif(checked, notifEnabled) }
                    }
                    val onChange: (Boolean) -> Unit = { next ->
                        if (locked) {
                            onUpgradeClick()
                        } else {
                            checked.value = next
                            scope.launch {
                                when {
                                    toggle.id == "feature_vault_autofill" && next -> {
                                        // The system autofill picker opens while the snack says why.
                                        launch { invokeToggleOnClick(toggle, context) }
                                        setToggleAndShowAutofillSnack(context, toggle, next, snackbarHostState)
                                    }
                                    toggle.id == "feature_scan_notifications" && next && !notifEnabled.value -> {
                                        setToggleEnabled(context, toggle, next)
                                        (context as? MainActivity)?.requestNotificationPermissionIfNeeded(context)
                                    }
                                    else -> setToggleEnabled(context, toggle, next)
                                }
                            }
                        }
                    }
                    GlassRow(
                        title = stringResource(toggle.titleRes),
                        subtitle = stringResource(toggle.subtitleRes),
                        icon = toggle.icon,
                        accent = group.accent,
                        onClick = {
                            if (toggle.isSwitch) onChange(!checked.value)
                            else scope.launch { invokeToggleOnClick(toggle, context) }
                        },
                        trailing = {
                            if (locked) PremiumLabel()
                            Switch(
                                checked = checked.value,
                                onCheckedChange = onChange,
                                colors = SwitchDefaults.colors(checkedTrackColor = group.accent),
                            )
                        },
                    )
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
