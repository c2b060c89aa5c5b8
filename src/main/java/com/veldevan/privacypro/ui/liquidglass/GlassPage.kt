/*
 * Provides the building blocks of the glass settings screens. GlassPage lays out a back-button
 * header over a scrolling column on LiquidGlassBackground. GlassRow builds a list row from
 * GlassSurface, an IconTile and optional trailing content. GlassSectionTitle, CountBadge and
 * GlassIconButton supply headings, badges and round buttons. GlassAccent is the default row tint
 * and the colour of section titles. None of these composables holds state; clicks go straight to
 * the callers' lambdas.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The accent green that the glass screens share. */
internal val GlassAccent = Color(0xFF49FF88)

/**
 * A sub-page of Settings (and the inboxes): back button, title and subtitle over a scrolling
 * column, with [actions] at the header's end.
 */
@Composable
internal fun GlassPage(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The page draws on the shared glass background that the other glass screens also use.
    LiquidGlassBackground(modifier = modifier) {
        // Scrolling is applied before the status-bar and navigation-bar insets, so the inset gaps
        // belong to the scrolled content and move with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header row sits inside the scrolling column, so it scrolls away with the
            // content.
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassIconButton(onClick = onBack) { BackArrowIcon() }
                Spacer(Modifier.width(12.dp))
                // The weighted title column takes all leftover width, which pushes actions to the
                // far end.
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White.copy(alpha = 0.92f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // Only a null subtitle is omitted here; an empty string still gets a text
                    // line, unlike GlassRow, which also hides blank subtitles.
                    if (subtitle != null) {
                        Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
                // Nothing is drawn here when the caller passes no actions, since the default is an
                // empty lambda.
                actions()
            }
            content()
            // Trailing space keeps the last content item off the bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** A round glass button holding one icon. */
@Composable
internal fun GlassIconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Fixed 42dp circle. Clipping comes before the fill and the click, so both the faint fill and
    // the press ripple stay round.
    Box(
        modifier = modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * One tappable row of a settings list: an icon tile, a title and a subtitle, and an optional
 * [trailing] part (a switch, a badge).
 */
@Composable
internal fun GlassRow(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    accent: Color = GlassAccent,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The clickable modifier is added only when onClick is non-null, so a row given null gets no
    // ripple and takes no clicks.
    GlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon tile takes the row's accent, so a caller can tint a single row differently.
            IconTile(icon, accent)
            Spacer(Modifier.width(12.dp))
            // The weighted column lets long titles and subtitles wrap instead of pushing trailing
            // content off the row.
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Null or blank subtitles are skipped; longer ones are cut to three lines with an
                // ellipsis.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Trailing content is placed after the weighted column, so it always sits at the row's
            // end.
            trailing()
        }
    }
}

/** A small section heading between groups of rows. */
@Composable
internal fun GlassSectionTitle(text: String) {
    // The heading uses the shared accent at 90% alpha, slightly inset from the rows' left edge.
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp, start = 4.dp),
        color = GlassAccent.copy(alpha = 0.9f),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A rounded count badge (unread notifications, new entries); nothing for zero. */
@Composable
internal fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    // Zero or negative counts return before any layout, so the badge takes no space at all.
    if (count <= 0) return
    // The red pill grows with the text width; there is no cap, so 120 shows as "120".
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFFFF3B30))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(count.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** The leading icon tile of a row: [icon] on a rounded square tinted with [accent]. */
@Composable
internal fun IconTile(icon: ImageVector, accent: Color) {
    // A 40dp square with 14dp corners. The same shape is used for the clip and the border, so the
    // outline matches the accent fill at 10% alpha.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.10f))
            .border(1.dp, accent.copy(alpha = 0.40f), RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description of its own; the row's text is what accessibility
        // services read.
        Icon(icon, contentDescription = null, tint = accent.copy(alpha = 0.95f), modifier = Modifier.size(20.dp))
    }
}
