/*
 * Renders a scrollable privacy-policy screen. It shows a back button and title row, then a header
 * card with the app name and two date lines, then one card per policy section, then a footer card.
 * The section cards come from walking four parallel lists by index: title strings, body strings,
 * icons and accent colours. A section's position in each list decides which text, icon and colour
 * it gets. Every card except the header goes through the private PrivacyCard, which supplies the
 * shared translucent fill and gradient stroke. Tapping the back tile only calls the caller's
 * onBackClick.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Builds the whole screen. modifier is handed to LiquidGlassBackground, so it applies to the outer
 * container rather than to the scrolling column.
 */
@Composable
fun PrivacyPolicyScreen(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit,
    onNavigate: (String) -> Unit = {},
) {
    // ctx is read only for the header's app name; every other string goes through stringResource.
    val ctx = LocalContext.current
    val accent = MaterialTheme.colorScheme.primary
    val backDescription = stringResource(R.string.action_back)

    // Both dates are formatted from the current day.
    val effectiveDate = remember {
        val fmt = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH)
        fmt.format(Calendar.getInstance().time)
    }
    // Same pattern and locale as effectiveDate, but computed in its own remember block, so each
    // value is formatted once per entry into composition.
    val lastUpdated = remember {
        SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(Calendar.getInstance().time)
    }

    // Index i here pairs with index i of categoryBodies, categoryIcons and categoryColors. The
    // loop below walks this list, so its 20 entries set the number of section cards and the
    // denominator of every counter.
    val categoryTitles = listOf(
        R.string.privacy_section_overview_title,
        R.string.privacy_section_controller_title,
        R.string.privacy_section_account_title,
        R.string.privacy_section_vault_title,
        R.string.privacy_section_cloudsync_title,
        R.string.privacy_section_scan_title,
        R.string.privacy_section_ai_title,
        R.string.privacy_section_billing_title,
        R.string.privacy_section_autofill_title,
        R.string.privacy_section_accessibility_title,
        R.string.privacy_section_notifications_title,
        R.string.privacy_section_oauth_title,
        R.string.privacy_section_analytics_title,
        R.string.privacy_section_retention_title,
        R.string.privacy_section_rights_title,
        R.string.privacy_section_children_title,
        R.string.privacy_section_international_title,
        R.string.privacy_section_security_title,
        R.string.privacy_section_changes_title,
        R.string.privacy_section_ack_title,
    )

    // Indexed directly as categoryBodies[idx] in the loop, so it must have at least as many
    // entries as categoryTitles or rendering throws IndexOutOfBoundsException. A new section needs
    // its body at the same position as its title.
    val categoryBodies = listOf(
        R.string.privacy_section_overview_body,
        R.string.privacy_section_controller_body,
        R.string.privacy_section_account_body,
        R.string.privacy_section_vault_body,
        R.string.privacy_section_cloudsync_body,
        R.string.privacy_section_scan_body,
        R.string.privacy_section_ai_body,
        R.string.privacy_section_billing_body,
        R.string.privacy_section_autofill_body,
        R.string.privacy_section_accessibility_body,
        R.string.privacy_section_notifications_body,
        R.string.privacy_section_oauth_body,
        R.string.privacy_section_analytics_body,
        R.string.privacy_section_retention_body,
        R.string.privacy_section_rights_body,
        R.string.privacy_section_children_body,
        R.string.privacy_section_international_body,
        R.string.privacy_section_security_body,
        R.string.privacy_section_changes_body,
        R.string.privacy_section_ack_body,
    )

    // Read with getOrNull, so a shorter list is tolerated. With 19 icons and 20 titles, the card
    // at index 19 falls back to Icons.Rounded.Info. Inserting an icon shifts every later section's
    // icon by one.
    val categoryIcons = listOf(
        Icons.Rounded.Info,
        Icons.Rounded.MailOutline,
        Icons.Rounded.Home,
        Icons.Rounded.Security,
        Icons.Rounded.SmartToy,
        Icons.Rounded.QrCodeScanner,
        Icons.Rounded.SmartToy,
        Icons.Rounded.ShoppingCart,
        Icons.Rounded.Lock,
        Icons.Rounded.NotificationsNone,
        Icons.Rounded.CheckCircle,
        Icons.Rounded.VerifiedUser,
        Icons.Rounded.Search,
        Icons.Rounded.Gavel,
        Icons.Rounded.Settings,
        Icons.Rounded.Language,
        Icons.Rounded.Lock,
        Icons.Rounded.Description,
        Icons.Rounded.Info,
    )

    // Also read with getOrNull; its 19 entries cover indices 0 to 18, so the section at index 19
    // takes the fallback Color(0xFF8038B5) in the loop.
    val categoryColors = listOf(
        Color(0xFF49FF88),
        Color(0xFF49FF88),
        Color(0xFF8038B5),
        Color(0xFF8038B5),
        Color(0xFF00B8D4),
        Color(0xFF49FF88),
        Color(0xFF8038B5),
        Color(0xFFFFA726),
        Color(0xFF49FF88),
        Color(0xFF8038B5),
        Color(0xFF00B8D4),
        Color(0xFF49FF88),
        Color(0xFFFFA726),
        Color(0xFF8038B5),
        Color(0xFF49FF88),
        Color(0xFF00B8D4),
        Color(0xFF49FF88),
        Color(0xFFFFA726),
        Color(0xFF8038B5),
    )

    LiquidGlassBackground(modifier = modifier) {
        val topPadding = 10.dp
        // Adds the navigation-bar height to a 24dp margin. With a 48dp bar this gives 72dp, on top
        // of the 10dp vertical padding, so the footer card can scroll clear of the bar.
        val bottomInset: Dp = 24.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // rememberScrollState is saveable, so the scroll offset survives recomposition and
        // configuration changes.
        val scrollState = rememberScrollState()

        // The insets and paddings come after verticalScroll, so they are part of the scrolled
        // content. The status-bar gap scrolls away with the header, and the bottom padding
        // lengthens the scrollable area instead of shrinking the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 18.dp, vertical = topPadding)
                .padding(bottom = bottomInset),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // clip comes before background, border and clickable, so the fill and the press
                // ripple stay inside the 14dp rounded corners. The whole 44dp tile is the touch
                // target.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(14.dp))
                        .clickable { onBackClick() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = backDescription,
                        modifier = Modifier.size(22.dp),
                        tint = Color.White.copy(alpha = 0.92f),
                    )
                }

                Spacer(Modifier.width(14.dp))

                // weight(1f) gives the titles the width left after the 44dp tile and the 14dp
                // spacer, so long text wraps instead of widening the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.screen_privacy_policy),
                        color = Color.White.copy(alpha = 0.94f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // maxLines = 2 cuts a longer subtitle off after its second line.
                    Text(
                        text = stringResource(R.string.privacy_policy_subtitle),
                        color = Color.White.copy(alpha = 0.58f),
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                        maxLines = 2,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // linearGradient without offsets runs from the top-left to the bottom-right corner.
            // The theme primary colour at 38% alpha sits top-left and fades into the two dark
            // stops.
            val headerAccentBrush = Brush.linearGradient(
                colors = listOf(
                    accent.copy(alpha = 0.38f),
                    Color(0xFF0D0A18),
                    Color(0xFF0A0813),
                ),
            )
            // drawRoundRect inside drawBehind takes raw pixels, so the stroke width and radius are
            // converted here. headerRadiusPx must stay equal to the 34dp clip shape or the stroke
            // corners stop following the clipped edge.
            val density = LocalDensity.current
            val headerStrokePx = with(density) { 1.4f.dp.toPx() }
            val headerRadiusPx = with(density) { 34.dp.toPx() }

            // Modifier order matters here: clip sets the 34dp outline, drawBehind paints the
            // stroke, and background then paints the gradient over it. padding insets only the
            // content. The stroke is centred on the bounds, so the clip keeps only its inner half.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(34.dp))
                    .drawBehind {
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.10f),
                            cornerRadius = CornerRadius(headerRadiusPx),
                            style = Stroke(width = headerStrokePx)
                        )
                    }
                    .background(headerAccentBrush)
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // spacedBy(10.dp) counts the 2dp Spacer as an item, so the gap between the name
                // row and the last-updated line is 10 + 2 + 10 = 22dp.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 48dp circle holding a 24dp icon. The icon's contentDescription is
                        // null, so accessibility services treat it as decorative.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF8038B5).copy(alpha = 0.22f))
                                .border(1.3f.dp, Color(0xFF8038B5).copy(alpha = 0.45f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Security,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = Color(0xFFF3E5F5).copy(alpha = 0.96f),
                            )
                        }

                        Spacer(Modifier.width(12.dp))

                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = ctx.getString(R.string.app_name),
                                color = Color.White.copy(alpha = 0.96f),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The resource is formatted with effectiveDate as its only argument.
                            Text(
                                text = stringResource(R.string.privacy_policy_effective_date_fmt, effectiveDate),
                                color = Color.White.copy(alpha = 0.62f),
                                fontSize = 12.sp,
                            )
                        }
                    }

                    Spacer(Modifier.height(2.dp))

                    // Formatted the same way, with lastUpdated as its only argument.
                    Text(
                        text = stringResource(R.string.privacy_policy_last_updated_fmt, lastUpdated),
                        color = Color.White.copy(alpha = 0.52f),
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // This heading reuses privacy_section_overview_title, the same resource the first card
            // shows as its title.
            Text(
                text = stringResource(R.string.privacy_section_overview_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 2.dp),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(8.dp))

            // One PrivacyCard per title, with idx driving every lookup. For idx = 0 the card takes
            // the first colour, Icons.Rounded.Info, the overview body and the counter 1/20.
            categoryTitles.forEachIndexed { idx, titleRes ->
                val accentColor = categoryColors.getOrNull(idx) ?: Color(0xFF8038B5)
                val icon = categoryIcons.getOrNull(idx) ?: Icons.Rounded.Info

                // padding(bottom = 14.dp) is part of the caller's modifier, which PrivacyCard
                // applies before its clip. It becomes empty space between cards rather than space
                // inside them.
                PrivacyCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 14.dp),
                    accent = accentColor,
                    accentStrength = 0.28f,
                ) {
                    // The 2dp Spacer below is also a spacedBy item, giving 22dp between the title
                    // row and the body.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(accentColor.copy(alpha = 0.14f))
                                    .border(1.dp, accentColor.copy(alpha = 0.40f), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = accentColor.copy(alpha = 0.92f),
                                )
                            }

                            // weight(1f) gives the title the space between the 34dp icon tile and
                            // the counter, which keeps the counter at the row's end.
                            Text(
                                text = stringResource(titleRes),
                                modifier = Modifier.weight(1f),
                                color = Color.White.copy(alpha = 0.94f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )

                            // Shows the 1-based position over the list size; idx 19 with 20 titles
                            // renders 20/20.
                            Text(
                                text = "${idx + 1}/${categoryTitles.size}",
                                color = Color.White.copy(alpha = 0.32f),
                                fontSize = 10.sp,
                                textAlign = TextAlign.End,
                            )
                        }

                        Spacer(Modifier.height(2.dp))

                        Text(
                            text = stringResource(categoryBodies[idx]),
                            color = Color.White.copy(alpha = 0.70f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Start,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }

            // Together with the last card's 14dp bottom padding, this leaves 20dp before the
            // footer card.
            Spacer(Modifier.height(6.dp))

            // The footer uses accentStrength 0.30 against the section cards' 0.28, so its border
            // ends are slightly more opaque.
            PrivacyCard(
                modifier = Modifier.fillMaxWidth(),
                accent = Color(0xFF8038B5),
                accentStrength = 0.30f,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = stringResource(R.string.privacy_policy_footer),
                        color = Color.White.copy(alpha = 0.68f),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )

                    // Inside spacedBy(10.dp), this 4dp Spacer leaves 24dp between the footer text
                    // and the app-name row.
                    Spacer(Modifier.height(4.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFF49FF88).copy(alpha = 0.14f))
                                .border(1.dp, Color(0xFF49FF88).copy(alpha = 0.4f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(17.dp),
                                tint = Color(0xFF49FF88).copy(alpha = 0.92f),
                            )
                        }

                        Spacer(Modifier.width(10.dp))

                        // Shows the app name again through stringResource, here as a 10sp label
                        // beside the check icon.
                        Text(
                            text = stringResource(R.string.app_name),
                            color = Color.White.copy(alpha = 0.96f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps content in a clipped shape with a faint vertical-gradient fill and a gradient stroke. The
 * stroke's two ends use accent at accentStrength alpha, with a near-transparent white middle.
 * content runs in a BoxScope aligned top-start and is inset by contentPadding, 18dp on every side
 * by default.
 */
@Composable
private fun PrivacyCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(26.dp),
    accent: Color = Color(0xFF8038B5),
    accentStrength: Float = 0.28f,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // Alpha goes 0.09, then 0.04, then 0.07 from top to bottom, so the fill is strongest at the
    // top and faintest in the middle.
    val backgroundBrush = Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.09f),
            Color.White.copy(alpha = 0.04f),
            Color.White.copy(alpha = 0.07f),
        ),
    )
    // horizontalGradient spans the card width, so the accent shows at the left and right edges and
    // fades to 5% white in the centre. With accentStrength 0, the ends become fully transparent.
    val borderBrush = Brush.horizontalGradient(
        colors = listOf(
            accent.copy(alpha = accentStrength),
            Color.White.copy(alpha = 0.05f),
            accent.copy(alpha = accentStrength),
        ),
    )
    val density = LocalDensity.current
    // radiusPx is fixed at 26dp and does not read shape. The stroke corners match the clip only
    // while shape is the default RoundedCornerShape(26.dp).
    val w = with(density) { 1.2f.dp.toPx() }
    val radiusPx = with(density) { 26.dp.toPx() }

    // modifier comes first, so caller padding lies outside the clip. The stroke is drawn in
    // drawBehind before background, half of it is cut by the clip, and the translucent fill is
    // painted over it. contentPadding insets only the content.
    Box(
        modifier = modifier
            .clip(shape)
            .drawBehind {
                // Inner border highlight
                drawRoundRect(
                    brush = borderBrush,
                    cornerRadius = CornerRadius(radiusPx),
                    style = Stroke(width = w),
                )
            }
            .background(backgroundBrush)
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
