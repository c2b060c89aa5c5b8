/*
 * Lets the user paste a message or link, runs it through ThreatEngine and shows the result as a
 * verdict card, with a short list of fixed tips below and a footer tab bar on top. Pressing the
 * check button launches runLookup. It first stores a quick verdict from analyze, then calls
 * analyzeAsync, whose callback streams cloud reputation results into state, and finally replaces
 * the verdict with the returned one. The verdict, reputation and checking state drive every part
 * of the card. The private mapping helpers turn engine enums and raw codes into string resources
 * and colors. The footer tabs ask the host to navigate and then close this screen.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.threat.Confidence
import com.veldevan.privacypro.data.threat.ReputationResult
import com.veldevan.privacypro.data.threat.ScamCategory
import com.veldevan.privacypro.data.threat.ThreatFinding
import com.veldevan.privacypro.data.threat.ThreatLevel
import com.veldevan.privacypro.data.threat.ThreatType
import com.veldevan.privacypro.data.threat.ThreatVerdict
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * ARGB value held as a Long so it goes to the Color(Long) constructor. The derived color marks
 * SAFE verdicts, the check button and its label.
 */
private const val ACCENT = 0xFF49FF88L
private val ACCENT_COLOR = Color(ACCENT)
/**
 * Orange for SUSPICIOUS verdicts.
 */
private val WARN_COLOR = Color(0xFFFF9F0A)
/**
 * Red for DANGEROUS verdicts, and for the cloud lookup line when any reputation match exists.
 */
private val DANGER_COLOR = Color(0xFFFF3B30)

/** Map the engine's level to the user-facing verdict string. */
private fun levelRes(level: ThreatLevel): Int = when (level) {
    // Used as an expression, so the when must cover every ThreatLevel, and a new level will not
    // compile until it gets a string here.
    ThreatLevel.SAFE -> R.string.scam_result_safe
    ThreatLevel.SUSPICIOUS -> R.string.scam_result_suspicious
    ThreatLevel.DANGEROUS -> R.string.scam_result_dangerous
}

/** Color a verdict by its level. */
private fun levelColor(level: ThreatLevel): Color = when (level) {
    // Sets the verdict card's tint, border, headline and score bar colors.
    ThreatLevel.SAFE -> ACCENT_COLOR
    ThreatLevel.SUSPICIOUS -> WARN_COLOR
    ThreatLevel.DANGEROUS -> DANGER_COLOR
}

/** More-specific verdict line. */
private fun verdictRes(type: ThreatType): Int = when (type) {
    // Gives the bold headline under the level line. It is keyed by type, not level, so a SAFE
    // level can still pair with a non-NONE type if the engine returns that combination.
    ThreatType.PHISHING -> R.string.scam_verdict_phishing
    ThreatType.SCAM -> R.string.scam_verdict_scam
    ThreatType.MALWARE -> R.string.scam_verdict_malware
    ThreatType.SPAM -> R.string.scam_verdict_spam
    ThreatType.NONE -> R.string.scam_verdict_safe
}

/** Scam-category label, or null when there is no scam type to surface. */
private fun categoryRes(category: ScamCategory): Int? = when (category) {
    // Returning null makes the caller skip the "type" row. The caller also shows that row only
    // when the verdict type is SCAM.
    ScamCategory.NONE -> null
    ScamCategory.PRIZE -> R.string.scam_cat_prize
    ScamCategory.CRYPTO -> R.string.scam_cat_crypto
    ScamCategory.JOB -> R.string.scam_cat_job
    ScamCategory.TECH_SUPPORT -> R.string.scam_cat_tech_support
    ScamCategory.DELIVERY -> R.string.scam_cat_delivery
    ScamCategory.BILLING -> R.string.scam_cat_billing
    ScamCategory.ACCOUNT -> R.string.scam_cat_account
    ScamCategory.OTP -> R.string.scam_cat_otp
    ScamCategory.AUTHORITY -> R.string.scam_cat_authority
    ScamCategory.ADVANCE_FEE -> R.string.scam_cat_advance_fee
    ScamCategory.ROMANCE -> R.string.scam_cat_romance
}

/**
 * Gives the word that fills the scam_confidence_label format in the score line under the risk bar.
 */
private fun confidenceRes(confidence: Confidence): Int = when (confidence) {
    Confidence.LOW -> R.string.scam_confidence_low
    Confidence.MEDIUM -> R.string.scam_confidence_medium
    Confidence.HIGH -> R.string.scam_confidence_high
}

/** Short next-steps advice matching the detected threat type. */
private fun adviceRes(type: ThreatType): Int = when (type) {
    // Shown as the closing "advice" paragraph of every verdict card, including the NONE case.
    ThreatType.PHISHING -> R.string.scam_advice_phishing
    ThreatType.SCAM -> R.string.scam_advice_scam
    ThreatType.MALWARE -> R.string.scam_advice_malware
    ThreatType.SPAM -> R.string.scam_advice_spam
    ThreatType.NONE -> R.string.scam_advice_safe
}

/** Map a raw Safe Browsing threat-type code to a friendly label. */
private fun cloudThreatRes(raw: String): Int = when (raw.uppercase(Locale.US)) {
    "MALWARE" -> R.string.scam_cloud_threat_malware
    "SOCIAL_ENGINEERING" -> R.string.scam_cloud_threat_social
    "UNWANTED_SOFTWARE" -> R.string.scam_cloud_threat_unwanted
    "POTENTIALLY_HARMFUL_APPLICATION" -> R.string.scam_cloud_threat_harmful
    else -> R.string.scam_cloud_threat_unknown
}

/** Render one rule finding, threading its trailing `%n` args into the row. */
private fun formatFinding(context: Context, finding: ThreatFinding): String =
    if (finding.args.isEmpty()) {
        // With no arguments the plain overload is used, so the string is not run through
        // formatting.
        context.getString(finding.reasonRes)
    } else {
        // Each stored argument is spread into the format in order. For example, args of
        // ["example.com"] fill the first placeholder of reasonRes.
        context.getString(finding.reasonRes, *finding.args.toTypedArray())
    }

/** One-line reputation status for the "Cloud lookup" row. */
private fun reputationLine(
    context: Context,
    reputation: ReputationResult,
    checking: Boolean,
): String {
    // A running lookup takes priority over whatever reputation is stored, so stale results are
    // never shown while checking.
    if (checking) return context.getString(R.string.scam_cloud_running)
    return when (reputation) {
        is ReputationResult.Success -> {
            // Merges the threat codes listed under every key into one list, then removes exact
            // duplicates. For example, two links that both report MALWARE give a single MALWARE
            // entry.
            val found = reputation.matches.values.flatten().distinct()
            // No codes under any key counts as clean.
            if (found.isEmpty()) {
                context.getString(R.string.scam_cloud_clean)
            } else {
                // Codes are mapped to labels and deduplicated again. Several unrecognised codes
                // all fall to scam_cloud_threat_unknown and would otherwise repeat that label.
                // cloudThreatRes uppercases with Locale.US, so lowercase codes still match.
                val names = found.map { context.getString(cloudThreatRes(it)) }.distinct()
                context.getString(R.string.scam_cloud_matched, names.joinToString(", "))
            }
        }
        // Failed and Disabled are matched as singletons with no payload.
        ReputationResult.Failed -> context.getString(R.string.scam_cloud_failed)
        // Disabled is also the value reset before each new check, so this line appears until the
        // callback delivers something else.
        ReputationResult.Disabled -> context.getString(R.string.scam_cloud_off)
    }
}

/**
 * Label and value share the row width 1 : 1.6, which gives the label about 38% and the value about
 * 62%. Top alignment keeps a wrapped value level with the first line of its label.
 */
@Composable
private fun VerdictRow(label: String, value: String, valueColor: Color = Color.White.copy(alpha = 0.80f)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = Color.White.copy(alpha = 0.50f), fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1.6f))
    }
}

/**
 * Full-screen checker. onBack closes the screen. It is also called after every footer tab choice.
 * onNavigate receives one of "home", "features", "vault" or "settings". onOpenPrivacyAiSettings is
 * wired to the header gear button.
 */
@Composable
fun ScamPhishingScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit = {},
    onOpenPrivacyAiSettings: () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    // Saved across configuration changes and process recreation, like the query below.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    // Only remembered, not saved, so after recreation the verdict card disappears while the typed
    // query is kept.
    var verdict by remember { mutableStateOf<ThreatVerdict?>(null) }
    // Starts as Disabled, so the cloud row reads as off until a lookup reports something else.
    var reputation by remember { mutableStateOf<ReputationResult>(ReputationResult.Disabled) }
    // True only between the start of analyzeAsync and its return. It disables the button and
    // switches the cloud line to its running text.
    var checking by remember { mutableStateOf(false) }
    // Kept as a plain Context so the helper functions can resolve strings outside composable
    // scope.
    val context = LocalContext.current
    // The scope is tied to this composition, so a lookup still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    val homeLabel = stringResource(R.string.tab_home)
    val allFeaturesLabel = stringResource(R.string.tab_all_features)
    val vaultLabel = stringResource(R.string.tab_vault)
    val settingsLabel = stringResource(R.string.tab_settings)
    // Keyed on the four labels, so the tab list is rebuilt when the locale changes and reused
    // otherwise.
    val tabs = remember(homeLabel, allFeaturesLabel, vaultLabel, settingsLabel) {
        listOf(
            LiquidGlassFooterTab(homeLabel, Icons.Rounded.Home),
            LiquidGlassFooterTab(allFeaturesLabel, Icons.Rounded.Apps),
            LiquidGlassFooterTab(vaultLabel, Icons.Rounded.Lock),
            LiquidGlassFooterTab(settingsLabel, Icons.Rounded.Settings)
        )
    }

    // Runs the check in a coroutine, which fills in the verdict, the
    // reputation status and the checking flag.
    val runLookup: () -> Unit = {
        scope.launch {
            // Reads the query once at launch, so edits made while the async lookup runs do not
            // change what is analysed.
            val text = query
            // The button is already disabled for blank input. This guard also makes the lambda a
            // no-op if it is invoked some other way.
            if (text.isNotBlank()) {
                // Gives an immediate result from analyze so the card appears before the slower
                // async path finishes.
                verdict = ThreatEngine.analyze(text, context)
                // The previous check's lookup does not belong to this text.
                reputation = ReputationResult.Disabled
                // Set after the quick verdict, so the card shows the running status in its cloud
                // row as soon as it appears.
                checking = true
                // The callback may fire while analyzeAsync is still running, so reputation updates
                // on screen independently of the final verdict.
                val final = ThreatEngine.analyzeAsync(text, context) { r -> reputation = r }
                // The returned verdict replaces the quick one, so score, level and findings can
                // change once the async result arrives.
                verdict = final
                // Re-enables the button and lets reputationLine show the stored reputation instead
                // of the running text.
                checking = false
            }
        }
    }

    LiquidGlassBackground(modifier) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Height of the system navigation bar, added to both the scroll padding and the footer
            // offset.
            val footerNavInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            val footerHeight = 96.dp
            val footerGap = 8.dp
            // Bottom space that keeps the last card clear of the floating footer. With a 24dp
            // inset: 24 + 24 + 96 + 8 = 152dp.
            val listBottomPadding = footerNavInset + 24.dp + footerHeight + footerGap

            // verticalScroll is applied before the paddings, so the status bar inset and bottom
            // padding scroll with the content instead of staying fixed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    .padding(bottom = listBottomPadding)
            ) {
                // Header row with the back arrow, the title and the gear button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the arrow calls onBack directly. This is the same callback the
                    // footer tabs use after navigating.
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier
                            .size(22.dp)
                            .clickable(onClick = onBack),
                        tint = Color.White.copy(alpha = 0.88f)
                    )
                    // Weight 1 lets the title take the leftover width, which pushes the gear box
                    // to the right edge. Long titles are cut to one line with an ellipsis.
                    Text(
                        text = stringResource(R.string.screen_scam_phishing),
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Opens the Privacy AI settings.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.08f))
                            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(12.dp))
                            .clickable(onClick = onOpenPrivacyAiSettings),
                        contentAlignment = Alignment.Center
                    ) {
                        // The gear is drawn inside the 32dp clickable box, so the tap target is
                        // larger than the 17dp icon.
                        Icon(
                            imageVector = Icons.Rounded.Settings,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = Color.White.copy(alpha = 0.88f)
                        )
                    }
                }

                // Gap between the header and the checker card.
                Spacer(modifier = Modifier.height(14.dp))

                // Link / URL checker
                GlassSurface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(26.dp), contentPadding = PaddingValues(14.dp)) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.scam_link_checker_title),
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = stringResource(R.string.scam_link_checker_subtitle),
                            color = Color.White.copy(alpha = 0.62f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Input well with a 92dp minimum height, so the empty field still shows as
                        // a multi-line area.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 92.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.White.copy(alpha = 0.06f))
                                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Edits write straight into the saved query. maxLines = 8 caps the
                            // visible height, and longer text scrolls inside the field.
                            BasicTextField(
                                value = query,
                                onValueChange = { query = it },
                                modifier = Modifier.fillMaxWidth(),
                                maxLines = 8,
                                textStyle = TextStyle(
                                    color = Color.White.copy(alpha = 0.92f),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                ),
                                decorationBox = { innerTextField ->
                                    if (query.isBlank()) {
                                        // The placeholder is drawn only while the query is blank.
                                        // innerTextField is still called after it, so the caret
                                        // remains and typing replaces the hint.
                                        Text(
                                            text = stringResource(R.string.scam_link_placeholder),
                                            color = Color.White.copy(alpha = 0.38f),
                                            fontSize = 13.sp
                                        )
                                    }
                                    innerTextField()
                                }
                            )
                        }
                        // Gap between the input well and the action row.
                        Spacer(modifier = Modifier.height(12.dp))
                        // Right-aligned row, so the status text, when present, sits just left of
                        // the button.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                            // A second copy of the running status near the button, shown only
                            // during a lookup. The reputationLine call forces checking to true.
                            if (checking) {
                                Text(
                                    text = reputationLine(context, reputation, true),
                                    color = Color.White.copy(alpha = 0.55f),
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(end = 10.dp)
                                )
                            }
                            // The button cannot be clicked with blank input or while a lookup is
                            // running, so two lookups are not started from here at once.
                            val canCheck = query.isNotBlank() && !checking
                            // The 999dp radius gives a full pill shape at any button height.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(ACCENT_COLOR.copy(alpha = 0.14f))
                                    .border(1.dp, ACCENT_COLOR.copy(alpha = 0.40f), RoundedCornerShape(999.dp))
                                    .clickable(enabled = canCheck, onClick = runLookup)
                                    .padding(horizontal = 18.dp, vertical = 9.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Alpha depends only on whether the query is blank. While a lookup
                                // runs the label stays bright even though clicks are disabled.
                                Text(
                                    text = stringResource(R.string.scam_link_check),
                                    color = ACCENT_COLOR.copy(alpha = if (query.isBlank()) 0.45f else 0.95f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }

                        // The whole verdict card appears only once a check has stored a verdict.
                        // It is not cleared when the query is edited.
                        verdict?.let { result ->
                            Spacer(modifier = Modifier.height(14.dp))
                            // One level-based accent tints the card background, border, headline,
                            // bar and category value.
                            val accent = levelColor(result.level)
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(18.dp))
                                    .background(accent.copy(alpha = 0.10f))
                                    .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                                    .padding(12.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Card content top to bottom: level, verdict, score bar, score
                                // line, category, URL, domain, link count, cloud row, reasons and
                                // advice.
                                Column(Modifier.fillMaxWidth()) {
                                    // Level line, such as safe, suspicious or dangerous, drawn in
                                    // the level color.
                                    Text(
                                        text = stringResource(levelRes(result.level)),
                                        color = accent.copy(alpha = 0.95f),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Small gap between the level line and the headline.
                                    Spacer(modifier = Modifier.height(4.dp))
                                    // Bold headline chosen by threat type.
                                    Text(
                                        text = stringResource(verdictRes(result.type)),
                                        color = Color.White.copy(alpha = 0.95f),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Gap before the score bar.
                                    Spacer(modifier = Modifier.height(10.dp))
                                    // Track of the score bar: a 6dp pill at low white alpha.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(6.dp)
                                            .clip(RoundedCornerShape(999.dp))
                                            .background(Color.White.copy(alpha = 0.10f))
                                    ) {
                                        // The fill width is the score over 100, with a 3% floor so
                                        // a score of 0 still shows a sliver. For example, a score
                                        // of 42 fills 0.42 of the track and a score of 1 fills
                                        // 0.03.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth(max(0.03f, result.score / 100f))
                                                .height(6.dp)
                                                .clip(RoundedCornerShape(999.dp))
                                                .background(accent)
                                        )
                                    }
                                    // Small gap under the score bar.
                                    Spacer(modifier = Modifier.height(6.dp))
                                    // Joins the formatted risk score and the localised confidence
                                    // word with a bullet separator in one line.
                                    Text(
                                        text = stringResource(R.string.scam_risk_score, result.score) + "  •  " +
                                            stringResource(R.string.scam_confidence_label, stringResource(confidenceRes(result.confidence))),
                                        color = Color.White.copy(alpha = 0.62f),
                                        fontSize = 11.sp
                                    )
                                    // Gap before the optional detail rows.
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // Shown only when the category maps to a label and the type is
                                    // SCAM. A category on a PHISHING verdict, for example, is not
                                    // displayed.
                                    categoryRes(result.category)?.let { catRes ->
                                        if (result.type == ThreatType.SCAM) {
                                            // The category is tinted with the level accent to set
                                            // it apart from the neutral label.
                                            VerdictRow(
                                                stringResource(R.string.scam_type_label),
                                                stringResource(catRes),
                                                valueColor = accent.copy(alpha = 0.95f)
                                            )
                                            // Adds a gap only when the category row was drawn.
                                            Spacer(modifier = Modifier.height(6.dp))
                                        }
                                    }
                                    // Null or blank URLs are skipped. Long URLs are cut to two
                                    // lines with an ellipsis.
                                    result.primaryUrl?.takeIf { it.isNotBlank() }?.let { primary ->
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // Shown as is, without formatting or a label.
                                        Text(
                                            text = primary,
                                            color = Color.White.copy(alpha = 0.72f),
                                            fontSize = 12.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                    // Same rule as the URL: the domain row is shown only when the
                                    // value is non-blank.
                                    result.registrableDomain?.takeIf { it.isNotBlank() }?.let { domain ->
                                        Spacer(modifier = Modifier.height(6.dp))
                                        // The domain is inserted into the scam_domain_label format
                                        // string.
                                        Text(
                                            text = stringResource(R.string.scam_domain_label, domain),
                                            color = Color.White.copy(alpha = 0.62f),
                                            fontSize = 12.sp
                                        )
                                    }
                                    // The count appears only for two or more links. A single link
                                    // is already covered by the URL row.
                                    if (result.links.size > 1) {
                                        // Small gap above the link count.
                                        Spacer(modifier = Modifier.height(4.dp))
                                        // Formats the link count into scam_links_checked.
                                        Text(
                                            text = stringResource(R.string.scam_links_checked, result.links.size),
                                            color = Color.White.copy(alpha = 0.55f),
                                            fontSize = 11.sp
                                        )
                                    }

                                    // Cloud lookup status + any matched threat types.
                                    Spacer(modifier = Modifier.height(10.dp))
                                    // Heading for the cloud reputation row. It is always shown
                                    // while the card is visible.
                                    Text(
                                        text = stringResource(R.string.scam_cloud_title),
                                        color = Color.White.copy(alpha = 0.50f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Tight gap under the heading.
                                    Spacer(modifier = Modifier.height(2.dp))
                                    // True when the Success map has any key, even if the listed
                                    // codes are empty. Every other reputation state is false.
                                    val matched = (reputation as? ReputationResult.Success)?.matches?.isNotEmpty() == true
                                    // Uses the live checking flag, so the row shows the running
                                    // text during a lookup and the stored result afterwards.
                                    Text(
                                        text = reputationLine(context, reputation, checking),
                                        color = if (matched) DANGER_COLOR.copy(alpha = 0.95f) else Color.White.copy(alpha = 0.62f),
                                        fontSize = 12.sp,
                                        lineHeight = 16.sp
                                    )

                                    // The rules that actually fired.
                                    val fired = result.findings.filter { it.weight > 0 }.take(8)
                                    // Findings with weight 0 or below are dropped and at most 8
                                    // are kept, in the order the engine listed them. The section
                                    // is hidden when none remain.
                                    if (fired.isNotEmpty()) {
                                        Spacer(modifier = Modifier.height(12.dp))
                                        // Heading above the reason list.
                                        Text(
                                            text = stringResource(R.string.scam_reasons_title),
                                            color = Color.White.copy(alpha = 0.50f),
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        // Gap under the reasons heading.
                                        Spacer(modifier = Modifier.height(4.dp))
                                        // One bulleted line per finding, resolved through
                                        // formatFinding with its arguments, each followed by a 4dp
                                        // gap.
                                        fired.forEach { finding ->
                                            Text(
                                                text = "• " + formatFinding(context, finding),
                                                color = Color.White.copy(alpha = 0.68f),
                                                fontSize = 12.sp,
                                                lineHeight = 16.sp
                                            )
                                            // This gap also follows the last reason, before the
                                            // advice section's own spacing.
                                            Spacer(modifier = Modifier.height(4.dp))
                                        }
                                    }

                                    // Gap before the advice section.
                                    Spacer(modifier = Modifier.height(10.dp))
                                    // Heading above the advice text.
                                    Text(
                                        text = stringResource(R.string.scam_advice_title),
                                        color = Color.White.copy(alpha = 0.50f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Gap under the advice heading.
                                    Spacer(modifier = Modifier.height(4.dp))
                                    // The advice follows the threat type, matching the headline
                                    // above.
                                    Text(
                                        text = stringResource(adviceRes(result.type)),
                                        color = Color.White.copy(alpha = 0.72f),
                                        fontSize = 12.sp,
                                        lineHeight = 16.sp
                                    )
                                }
                            }
                        }
                    }
                }

                // Gap between the checker card and the tips card.
                Spacer(modifier = Modifier.height(14.dp))

                // Quick rules / what the engine checks
                val tip1 = stringResource(R.string.scam_tip_1)
                // The five tips are resolved in composition because stringResource is composable.
                // remember cannot call it.
                val tip2 = stringResource(R.string.scam_tip_2)
                // Third fixed tip string.
                val tip3 = stringResource(R.string.scam_tip_3)
                // Fourth fixed tip string.
                val tip4 = stringResource(R.string.scam_tip_4)
                // Fifth fixed tip string.
                val tip5 = stringResource(R.string.scam_tip_5)
                // Rebuilt only when one of the resolved strings changes, such as on a locale
                // switch.
                val tips = remember(tip1, tip2, tip3, tip4, tip5) {
                    listOf(tip1, tip2, tip3, tip4, tip5)
                }
                // Static card whose content does not depend on any check.
                GlassSurface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(26.dp), contentPadding = PaddingValues(14.dp)) {
                    // Vertical stack of the title and the bulleted tips.
                    Column(Modifier.fillMaxWidth()) {
                        // Title of the tips card.
                        Text(
                            text = stringResource(R.string.scam_fast_rules),
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Gap under the tips title.
                        Spacer(modifier = Modifier.height(10.dp))
                        // The 8dp spacer goes only between items, so none is added above the first
                        // tip.
                        tips.forEachIndexed { index, tip ->
                            if (index > 0) Spacer(modifier = Modifier.height(8.dp))
                            // Each tip is drawn as one bulleted line.
                            Text(
                                text = "• " + tip,
                                color = Color.White.copy(alpha = 0.64f),
                                fontSize = 12.sp,
                                lineHeight = 16.sp
                            )
                        }
                    }
                }
            }

            // Same inset as the scroll padding, so the footer's lift and the list's bottom padding
            // stay in step.
            val footerNavInsetDrawer = footerNavInset
            // Drawn after the Column inside the same box, so it floats over the scrolling content
            // at the bottom centre.
            LiquidGlassFooterMenu(
                tabs = tabs,
                selectedIndex = selectedTab,
                onSelect = {
                    selectedTab = it
                    when (it) {
                        // Each branch passes its route to onNavigate first and then calls onBack,
                        // so this screen closes after asking the host to switch.
                        0 -> {
                            // Index 0 is the home tab.
                            onNavigate("home")
                            onBack()
                        }
                        // Indices follow the order of the tabs list: 1 is all features.
                        1 -> {
                            // Asks the host to open the features route.
                            onNavigate("features")
                            // Closes this screen after the navigation request.
                            onBack()
                        }
                        // Index 2 is the vault tab.
                        2 -> {
                            // Asks the host to open the vault route.
                            onNavigate("vault")
                            // Closes this screen after the navigation request.
                            onBack()
                        }
                        // Index 3 is the settings tab. Any index outside 0..3 only updates
                        // selectedTab.
                        3 -> {
                            // Asks the host to open the settings route.
                            onNavigate("settings")
                            // Closes this screen after the navigation request.
                            onBack()
                        }
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp + footerNavInsetDrawer)
            )
        }
    }
}
