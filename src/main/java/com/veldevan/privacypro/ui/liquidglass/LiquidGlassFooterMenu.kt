/*
 * Draws a rounded glass-style navigation bar in Compose and provides two ready-made tab lists for
 * it. The menu lays the tabs out in one row of equal-width cells. It highlights the cell whose
 * position equals selectedIndex and reports taps through onSelect with that position. It keeps no
 * selection state of its own, so the caller must store the index and pass it back in before the
 * highlight moves. One helper builds a fixed English list once and keeps it across recompositions,
 * while the other reads string resources on every call.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R

/**
 * Tabs are matched by list position only. A selectedIndex outside 0 until tabs.size, such as -1,
 * leaves every tab unhighlighted, and an empty list draws just the empty panel at its 96 dp
 * minimum height.
 */
@Composable
fun LiquidGlassFooterMenu(
    tabs: List<LiquidGlassFooterTab>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The drawBehind block repeats the 44 dp radius on its own, so change both values together or
    // the stroke will no longer follow the clipped edge.
    val panelShape = RoundedCornerShape(44.dp)
    val accent = Color(0xFF49FF88)
    // The accent is strongest at the left and right ends and fades to faint white in the middle,
    // so the border glows at the sides.
    val panelBrush = Brush.horizontalGradient(
        colors = listOf(
            accent.copy(alpha = 0.45f),
            Color.White.copy(alpha = 0.10f),
            accent.copy(alpha = 0.45f),
        )
    )
    val panelFill = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF0D1017).copy(alpha = 0.78f),
            Color(0xFF070A0F).copy(alpha = 0.66f),
        )
    )
    // This brush is painted as a filled rounded rect across the whole panel. Because it goes from
    // white to transparent, only the upper part looks brighter.
    val sweepBrush = Brush.verticalGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.12f),
            Color.Transparent,
        )
    )
    // With 10 dp on each side, the row gets 96 - 2 × 10 = 76 dp as its minimum. Padding plus row
    // then fills exactly the panel's 96 dp floor.
    val panelPadding = 10.dp
    // Inner height left for the row once the panel padding is taken off.
    val rowMinHeight = 96.dp - panelPadding * 2

    // The clip comes before the background and drawBehind, so the fill, stroke and sweep all stay
    // inside the rounded shape. The stroke is centred on the bounds, so roughly half of its width
    // is clipped away. drawBehind also sits before the padding, so it covers the full panel rather
    // than the padded inner area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .clip(panelShape)
            .background(panelFill)
            .drawBehind {
                // The stroke width is converted to pixels inside the draw scope, so it follows the
                // current screen density.
                val strokeWidth = 1.5.dp.toPx()
                val cornerRadius = 44.dp.toPx()
                // Edge stroke for the glass boundary.
                drawRoundRect(
                    brush = panelBrush,
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                    style = Stroke(width = strokeWidth),
                )
                // Top reflective sweep.
                drawRoundRect(
                    brush = sweepBrush,
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                )
            }
            .padding(panelPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // All cells share the width left after the gaps. For example, 4 tabs in a 360 dp row each
        // get (360 − 3 × 10) / 4 = 82.5 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = rowMinHeight),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEachIndexed { index, tab ->
                val isSelected = index == selectedIndex
                val selectedShape = RoundedCornerShape(30.dp)
                val selectedFill = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.10f),
                        Color.White.copy(alpha = 0.03f),
                    )
                )
                // The icon always keeps the accent hue and only its alpha rises when selected. The
                // label switches from white to accent instead.
                val itemColor =
                    accent.copy(alpha = if (isSelected) 0.95f else 0.78f)
                val labelColor =
                    if (isSelected) accent.copy(alpha = 0.95f) else Color.White.copy(alpha = 0.86f)
                // Unselected cells still get a transparent background and border, so every cell
                // uses the same modifier chain and size and only the colours change. The clip
                // placed before clickable keeps the ripple rounded, and the padding placed after
                // it keeps the whole cell tappable.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = rowMinHeight)
                        .clip(selectedShape)
                        .then(
                            if (isSelected) {
                                Modifier.background(selectedFill)
                            } else {
                                Modifier.background(Color.Transparent)
                            }
                        )
                        .border(
                            width = 1.dp,
                            color = if (isSelected) {
                                Color.White.copy(alpha = 0.10f)
                            } else {
                                Color.Transparent
                            },
                            shape = selectedShape,
                        )
                        .clickable { onSelect(index) }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon has no description because the label below it gives the cell
                        // its readable name.
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = itemColor,
                        )
                        // With one line and an ellipsis, a long or translated label is cut short
                        // instead of making the cell taller.
                        Text(
                            text = tab.label,
                            color = labelColor,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The list is built once for this call site and reused on recomposition. Its labels are fixed
 * English literals, so they do not follow the device language, unlike appFooterTabs, which uses
 * the same order.
 */
@Composable
fun rememberDefaultFooterTabs(): List<LiquidGlassFooterTab> {
    return remember {
        listOf(
            LiquidGlassFooterTab("Home", Icons.Rounded.Home),
            LiquidGlassFooterTab("All Features", Icons.Rounded.Apps),
            LiquidGlassFooterTab("Vault", Icons.Rounded.Lock),
            LiquidGlassFooterTab("Settings", Icons.Rounded.Settings),
        )
    }
}

/**
 * The footer's four tabs with the app's own (translated) labels, in the order the screens' onSelect
 * handlers rely on: 0 home, 1 all features, 2 vault, 3 settings.
 */
@Composable
internal fun appFooterTabs(): List<LiquidGlassFooterTab> = listOf(
    LiquidGlassFooterTab(stringResource(R.string.tab_home), Icons.Rounded.Home),
    LiquidGlassFooterTab(stringResource(R.string.tab_all_features), Icons.Rounded.Apps),
    LiquidGlassFooterTab(stringResource(R.string.tab_vault), Icons.Rounded.Lock),
    LiquidGlassFooterTab(stringResource(R.string.tab_settings), Icons.Rounded.Settings),
)
