package com.veldevan.privacypro.ui.liquidglass

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.scan.DefinitionsAvailability
import com.veldevan.privacypro.data.scan.checkDefinitionsAvailability
import com.veldevan.privacypro.data.scan.updateThreatDefinitions
import kotlinx.coroutines.launch

/**
 * Scan device: pick a quick, full or selective scan, watch its steps, then read the issues found,
 * fix them one by one or let auto-fix queue the matching system settings. The options stage is
 * the "scan sheet", which also shows the threat definitions and lets the user update them.
 */
@Composable
fun ScanScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var stage by remember { mutableStateOf(ScanStage.Options) }
    var mode by remember { mutableStateOf(ScanMode.Quick) }
    var selected by remember { mutableStateOf(IssueCategory.entries.toSet()) }
    var progress by remember { mutableFloatStateOf(0f) }
    var stepLabel by remember { mutableIntStateOf(R.string.scan_step_integrity) }
    val lastScanResult = remember { mutableStateOf<ScanResult?>(null) }
    val scanSheetVisible = remember { mutableStateOf(false) }
    val defsLabel = remember { mutableStateOf("") }
    val defsAvailability = remember { mutableStateOf(DefinitionsAvailability.Unknown) }
    val defsInstallProgress = remember { mutableFloatStateOf(0f) }
    var defsBusy by remember { mutableStateOf(false) }
    val fixQueue = remember { mutableStateOf<List<FixAction>>(emptyList()) }
    val fixMessage = remember { mutableStateOf("") }
    val fixBusy = remember { mutableStateOf(false) }
    // Issues marked done on this result; the next scan leaves them out on its own.
    var acknowledged by remember { mutableStateOf(setOf<String>()) }

    // The sheet is the options stage; each return to it refreshes the definitions line.
    LaunchedEffect(stage) {
        scanSheetVisible.value = stage == ScanStage.Options
        refreshDefsStatusIfVisible(context, scanSheetVisible, defsLabel, defsAvailability)
        // The first check may have just installed definitions, which the label read before it.
        if (scanSheetVisible.value) refreshDefsLabel(context, defsLabel)
    }

    val checkDefinitions: () -> Unit = {
        scope.launch {
            defsBusy = true
            val animation = launch { runDefsInstallAnim(defsInstallProgress) }
            val outcome = runCatching { updateThreatDefinitions(context) }
            animation.cancel()
            if (outcome.isSuccess) runDefsInstallFinalAnim(defsInstallProgress)
            defsBusy = false
            refreshDefsLabel(context, defsLabel)
            setDefsAvailability(defsAvailability, checkDefinitionsAvailability(context))
            val message = when (outcome.getOrNull()) {
                true -> R.string.scan_av_defs_updated_toast
                false -> R.string.scan_av_defs_uptodate_toast
                null -> R.string.scan_av_defs_failed
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    val startScan: () -> Unit = {
        scope.launch {
            stage = ScanStage.Running
            val result = computeScan(context, mode, { share, label -> progress = share; stepLabel = label }, selected)
            // Kept with the quick-scan signature of now, so Home can tell when it goes stale.
            saveLastScanResult(context, result, currentQuickScanRiskSig(context))
            setLastScanResult(lastScanResult, result)
            fixQueue.value = emptyList()
            fixMessage.value = ""
            acknowledged = emptySet()
            stage = ScanStage.Result
        }
    }

    val strings = listOf(
        R.string.autofix_action1_title, R.string.autofix_action1_detail, R.string.autofix_action2_title, R.string.autofix_action2_detail,
        R.string.autofix_action3_title, R.string.autofix_action3_detail, R.string.autofix_action4_title, R.string.autofix_action4_detail,
        R.string.autofix_action5_title, R.string.autofix_action5_detail, R.string.autofix_action6_title, R.string.autofix_action6_detail,
        R.string.autofix_action7_title, R.string.autofix_action7_detail,
    ).map { stringResource(it) }
    val autofixNone = stringResource(R.string.autofix_msg_none)
    val autoFix: () -> Unit = {
        fixBusy.value = true
        scope.launch {
            runAutoFix(
                context, autofixNone, { action -> openSettings(context, Intent(action)) },
                strings[0], strings[1], strings[2], strings[3], strings[4], strings[5], strings[6],
                strings[7], strings[8], strings[9], strings[10], strings[11], strings[12], strings[13],
                fixQueue, fixMessage, fixBusy,
            )
        }
    }

    LiquidGlassBackground(modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) { BackArrowIcon() }
                Text(
                    text = stringResource(R.string.screen_scan_device),
                    modifier = Modifier.padding(start = 10.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            when (stage) {
                ScanStage.Options -> {
                    ScanMode.entries.forEach { option ->
                        val (title, subtitle) = when (option) {
                            ScanMode.Quick -> R.string.scan_mode_quick_title to R.string.scan_mode_quick_subtitle
                            ScanMode.Full -> R.string.scan_mode_full_title to R.string.scan_mode_full_subtitle
                            ScanMode.Selective -> R.string.scan_mode_selective_title to R.string.scan_mode_selective_subtitle
                        }
                        ScanCard(selected = option == mode, onClick = { mode = option }) {
                            CardTitle(stringResource(title))
                            CardText(stringResource(subtitle))
                        }
                    }
                    if (mode == ScanMode.Selective) {
                        ScanCard {
                            val names = mapOf(
                                IssueCategory.Integrity to stringResource(R.string.scan_step_integrity),
                                IssueCategory.Settings to stringResource(R.string.scan_step_settings),
                                IssueCategory.Apps to stringResource(R.string.scan_step_apps),
                            )
                            names.forEach { (category, name) ->
                                Pill(text = name, on = category in selected) {
                                    selected = if (category in selected) selected - category else selected + category
                                }
                            }
                            CardText(stringResource(R.string.scan_selected_prefix) + " " + selected.size)
                        }
                    }
                    ScanCard {
                        CardTitle(stringResource(R.string.scan_what_header))
                        CardText(
                            stringResource(
                                when (mode) {
                                    ScanMode.Quick -> R.string.scan_what_quick
                                    ScanMode.Full -> R.string.scan_what_full
                                    ScanMode.Selective -> R.string.scan_what_selective
                                },
                            ),
                        )
                    }
                    ScanCard {
                        CardTitle(stringResource(R.string.scan_av_defs_header))
                        CardText(defsLabel.value)
                        if (defsAvailability.value == DefinitionsAvailability.Unavailable) {
                            CardTitle(stringResource(R.string.scan_av_defs_unavailable_title))
                            CardText(stringResource(R.string.scan_av_defs_unavailable_detail))
                        }
                        if (defsBusy) {
                            CardText(stringResource(R.string.scan_av_defs_installing))
                            LinearProgressIndicator(progress = { defsInstallProgress.floatValue }, modifier = Modifier.fillMaxWidth())
                        } else {
                            Pill(text = stringResource(R.string.scan_av_defs_check), on = false, onClick = checkDefinitions)
                        }
                    }
                    CardText(stringResource(R.string.scan_privacy_note))
                    val canStart = mode != ScanMode.Selective || selected.isNotEmpty()
                    Pill(text = stringResource(R.string.scan_start), on = true, onClick = { if (canStart) startScan() })
                    CardText(stringResource(R.string.scan_disclaimer))
                }
                ScanStage.Running -> ScanCard {
                    CardTitle(stringResource(R.string.scan_running_title))
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    CardText(stringResource(stepLabel))
                }
                ScanStage.Result -> lastScanResult.value?.let { result ->
                    val risks = result.issues.filter { !it.good && (it.ackKey == null || it.ackKey !in acknowledged) }
                    ScanCard {
                        CardTitle(stringResource(R.string.scan_result_title))
                        CardText(stringResource(R.string.scan_step_completed))
                        CardTitle(stringResource(R.string.scan_result_score_prefix) + " " + result.score + " · " + stringResource(bucketLabel(result.status)))
                        CardText(
                            if (risks.isEmpty()) stringResource(R.string.scan_result_no_risks)
                            else stringResource(R.string.scan_result_risks_prefix) + " " + risks.size,
                        )
                        if (risks.isNotEmpty()) {
                            Pill(text = stringResource(R.string.scan_result_fix_all_cta), on = true, onClick = { if (!fixBusy.value) autoFix() })
                        }
                        if (fixBusy.value) CardText(stringResource(R.string.autofix_working))
                        if (fixMessage.value.isNotEmpty()) CardText(fixMessage.value)
                    }
                    if (fixQueue.value.isNotEmpty()) {
                        CardTitle(stringResource(R.string.autofix_step_header))
                        fixQueue.value.forEach { action ->
                            ScanCard {
                                CardTitle(action.title)
                                CardText(action.detail)
                                val intentAction = action.intentAction
                                if (intentAction == null) {
                                    CardText(stringResource(R.string.autofix_no_action))
                                } else {
                                    Pill(stringResource(R.string.autofix_open_settings), on = false) { openSettings(context, Intent(intentAction)) }
                                }
                            }
                        }
                    }
                    risks.forEach { issue ->
                        ScanCard {
                            CardTitle(issue.title)
                            CardText(issue.detail)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                val fix = issue.fix
                                if (fix?.intent != null) Pill(fix.label, on = false) { openSettings(context, fix.intent) }
                                val ackKey = issue.ackKey
                                if (ackKey != null) {
                                    Pill(stringResource(R.string.scan_mark_done), on = false) {
                                        acknowledgeIssue(context, ackKey)
                                        acknowledged = acknowledged + ackKey
                                    }
                                }
                            }
                        }
                    }
                    val passed = result.issues.filter { it.good }
                    if (passed.isNotEmpty()) {
                        CardTitle(stringResource(R.string.scan_result_good_prefix) + " " + passed.size)
                        passed.forEach { issue -> ScanCard { CardTitle(issue.title); CardText(issue.detail) } }
                    }
                    CardText(stringResource(R.string.scan_result_disclaimer))
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** The bucket a status falls in, as Home and the result name it. */
internal fun bucketLabel(status: DeviceProtectionStatus): Int = when (status) {
    DeviceProtectionStatus.Danger -> R.string.bucket_danger
    DeviceProtectionStatus.NeedAttention -> R.string.bucket_attention
    DeviceProtectionStatus.Best -> R.string.bucket_best
}

/** Opens a system settings screen; a device without it gets a short notice instead of a crash. */
internal fun openSettings(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.autofix_err_open_settings, Toast.LENGTH_SHORT).show()
    }
}

/** A glass card of the scan and Home screens; [selected] lights its edge. */
@Composable
internal fun ScanCard(selected: Boolean = false, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val base = Modifier.fillMaxWidth()
    GlassSurface(
        modifier = if (onClick != null) base.clickable(onClick = onClick) else base,
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(14.dp),
    ) {
        if (selected) Box(Modifier.matchParentSize().border(1.dp, Color(0xFF49FF88), RoundedCornerShape(16.dp)))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

@Composable
internal fun CardTitle(text: String) {
    Text(text = text, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun CardText(text: String) {
    Text(text = text, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 16.sp)
}

/** A rounded text button; [on] fills it with the accent. */
@Composable
internal fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
    val accent = Color(0xFF49FF88)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (on) accent.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f))
            .border(1.dp, accent.copy(alpha = if (on) 0.7f else 0.3f), RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(text = text, color = Color.White.copy(alpha = 0.92f), fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
