/*
 * Shows the home dashboard: on entering composition it runs a quick scan through computeScan,
 * writes the result into lastScanResult and passes its status, with both state holders, to
 * refreshProtectionStatus, then sets loaded even when that work throws. Until loaded is true the
 * hero card shows only the running title; after that it shows the status title, its bucket label
 * and the score kept from the last scan the user ran, which can differ from the live result. The
 * bucket row counts the live result's open issues per tier, the protect steps appear behind a
 * toggle, and the floating footer sends tab indices to the caller's navigation callbacks.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R

/**
 * Home: the device's protection status (a live quick scan weighed against the last scan the user
 * ran), the issue buckets of that scan, the steps that protect a device, and quick actions.
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onOpenScan: () -> Unit,
    onOpenVault: () -> Unit,
    onOpenAuthenticator: () -> Unit,
    onOpenScamPhishing: () -> Unit,
    onOpenFeatures: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    // Starts at Best, but while loaded is false neither the status title nor the selected look is
    // shown, so this default never appears as a result before the first scan ends.
    val currentProtectionStatus = remember { mutableStateOf(DeviceProtectionStatus.Best) }
    // Null until a scan completes; it stays null if the scan throws, which keeps the bucket row
    // hidden.
    val lastScanResult = remember { mutableStateOf<ScanResult?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Toggled by the see-more pill; it decides both whether the protect steps are shown and
    // whether that pill looks on.
    var showSteps by remember { mutableStateOf(false) }

    // Runs on every return to Home, so a scan run meanwhile shows at once.
    LaunchedEffect(Unit) {
        // Any exception from the scan or the status refresh is swallowed here, and the two state
        // holders keep the values they had.
        runCatching {
            val live = computeScan(context, ScanMode.Quick, onProgress = null)
            // Written before refreshProtectionStatus runs, so the state holder it receives already
            // holds this live result.
            setLastScanResult(lastScanResult, live)
            refreshProtectionStatus(context, live.status, currentProtectionStatus, lastScanResult)
        }
        // Outside runCatching, so the card leaves its running state even when the scan failed.
        loaded = true
    }

    // Rebuilt on each recomposition because stringResource must be read during composition; each
    // step carries a title, a detail, an action label and the action its pill runs.
    val steps = listOf(
        ProtectStep(stringResource(R.string.protect_step1_title), stringResource(R.string.protect_step1_detail), stringResource(R.string.scan_fix_screen_lock)) {
            // Steps 1, 2, 4 and 5 open a system settings page through openSettings; step 3 starts
            // a scan through onOpenScan instead.
            openSettings(context, Intent(Settings.ACTION_SECURITY_SETTINGS))
        },
        ProtectStep(stringResource(R.string.protect_step2_title), stringResource(R.string.protect_step2_detail), stringResource(R.string.scan_fix_about_phone)) {
            openSettings(context, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
        },
        ProtectStep(stringResource(R.string.protect_step3_title), stringResource(R.string.protect_step3_detail), stringResource(R.string.scan_start), onOpenScan),
        ProtectStep(stringResource(R.string.protect_step4_title), stringResource(R.string.protect_step4_detail), stringResource(R.string.scan_fix_review)) {
            openSettings(context, Intent(Settings.ACTION_APPLICATION_SETTINGS))
        },
        ProtectStep(stringResource(R.string.protect_step5_title), stringResource(R.string.protect_step5_detail), stringResource(R.string.scan_fix_developer)) {
            openSettings(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        },
    )

    LiquidGlassBackground(modifier) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Read once and added to both the column's bottom padding and the footer's; with a
            // 24dp inset the chained paddings keep 186dp (10 + 152 + 24) clear under the content,
            // and the footer sits 36dp (12 + 24) up.
            val systemBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    // Room for the floating footer, as on All features.
                    .padding(bottom = 152.dp + systemBottomPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.screen_home),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Read once so the selected flag and the title below agree within one composition.
                val status = currentProtectionStatus.value
                // Only a finished scan whose status is Best gives the highlighted card.
                ScanCard(selected = loaded && status == DeviceProtectionStatus.Best) {
                    if (!loaded) {
                        CardTitle(stringResource(R.string.scan_running_title))
                    } else {
                        // The when covers all three statuses, so it needs no else branch.
                        CardTitle(
                            stringResource(
                                when (status) {
                                    DeviceProtectionStatus.Danger -> R.string.hero_danger
                                    DeviceProtectionStatus.NeedAttention -> R.string.hero_attention
                                    DeviceProtectionStatus.Best -> R.string.hero_best
                                },
                            ),
                        )
                        // bucketLabel maps the same status to the bucket name shown under the
                        // title.
                        CardText(stringResource(bucketLabel(status)))
                        // The score comes from the stored last scan the user ran, not from the
                        // live quick scan, and the line is left out when none is stored; a stored
                        // 72 shows as the prefix, a space and 72.
                        loadLastScanScore(context)?.let { CardText(stringResource(R.string.scan_result_score_prefix) + " " + it) }
                    }
                    // Both pills show in the running and the finished state, so a full scan can be
                    // started before the quick one ends.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Pill(stringResource(R.string.scan_start), on = true, onClick = onOpenScan)
                        // On while the steps are open; each tap flips showSteps.
                        Pill(stringResource(R.string.hero_see_more), on = showSteps) { showSteps = !showSteps }
                    }
                }
                // The open issues of the live scan, counted per bucket; passed checks fill "best".
                lastScanResult.value?.let { result ->
                    val open = dropAcknowledgedIssues(context, result.issues.filterNot { it.good })
                    // Whatever dropAcknowledgedIssues removes is left out of the first two counts
                    // only, while the best count takes every good issue of the result, and every
                    // tier other than Critical counts as attention; with 2 open critical, 2 open
                    // others left after dropping, and 4 good, the pills read 2, 2 and 4.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Pill(stringResource(R.string.bucket_danger) + " " + open.count { it.tier == IssueTier.Critical }, on = false, onClick = onOpenScan)
                        Pill(stringResource(R.string.bucket_attention) + " " + open.count { it.tier != IssueTier.Critical }, on = false, onClick = onOpenScan)
                        Pill(stringResource(R.string.bucket_best) + " " + result.issues.count { it.good }, on = false, onClick = onOpenScan)
                    }
                }
                // The intro card comes first, then one card per step in list order, each with a
                // pill that runs that step's action.
                if (showSteps) {
                    ScanCard {
                        CardTitle(stringResource(R.string.protect_device_title))
                        CardText(stringResource(R.string.protect_device_intro))
                    }
                    steps.forEach { step ->
                        ScanCard {
                            CardTitle(step.title)
                            CardText(step.detail)
                            Pill(step.actionLabel, on = false, onClick = step.onAction)
                        }
                    }
                }
                // The quick-action cards open whole screens through the caller's callbacks; the
                // scan card leads to the same place as the start pill above.
                CardTitle(stringResource(R.string.quick_actions_header))
                ScanCard(onClick = onOpenScan) { CardTitle(stringResource(R.string.feature_scan_title)); CardText(stringResource(R.string.feature_scan_subtitle)) }
                ScanCard(onClick = onOpenVault) { CardTitle(stringResource(R.string.feature_vault_title)); CardText(stringResource(R.string.feature_vault_subtitle)) }
                ScanCard(onClick = onOpenAuthenticator) { CardTitle(stringResource(R.string.feature_authenticator_title)); CardText(stringResource(R.string.feature_authenticator_subtitle)) }
                ScanCard(onClick = onOpenScamPhishing) { CardTitle(stringResource(R.string.quick_scam_phishing)); CardText(stringResource(R.string.feature_scam_subtitle)) }
            }

            // Index order as on All features: 0 home (this screen), 1 all features, 2 vault, 3 settings.
            LiquidGlassFooterMenu(
                tabs = appFooterTabs(),
                selectedIndex = 0,
                onSelect = { index ->
                    when (index) {
                        // Index 0 is this screen, so it falls through to else and does nothing, as
                        // does any index above 3.
                        1 -> onOpenFeatures()
                        2 -> onOpenVault()
                        3 -> onOpenSettings()
                        else -> Unit
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp + systemBottomPadding),
            )
        }
    }
}
