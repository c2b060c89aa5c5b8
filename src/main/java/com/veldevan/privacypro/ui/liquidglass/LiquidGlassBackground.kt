/*
 * Fills the whole area with a near-black vertical gradient, draws three translucent green radial
 * glows over it on a full-size Canvas, then places the caller's content in a top-centred box. That
 * box's width is capped by maxContentWidth unless it is null. The Canvas and the content box are
 * siblings in one Box, so the glows are drawn first and sit underneath the content.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Default cap on content width; passing null lets the content span the full width instead.
 */
val ContentMaxWidth = 640.dp

/**
 * Full-screen layered backdrop: a dark vertical gradient with three soft radial
 * accent blobs behind the content, which is top-centred and capped at
 * [maxContentWidth] when one is given.
 */
@Composable
fun LiquidGlassBackground(
    modifier: Modifier = Modifier,
    maxContentWidth: Dp? = ContentMaxWidth,
    content: @Composable BoxScope.() -> Unit,
) {
    // Used as both the top and bottom gradient stops, so only the middle stop lightens the
    // background.
    val bgDeep = Color(0xFF000000)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        bgDeep,
                        Color(0xFF020403),
                        bgDeep,
                    ),
                ),
            ),
    ) {
        // Glow centres are fractions of the canvas size and radii use width only, so they scale
        // with the screen; on a 400×800 canvas the first glow is centred at (88, 144) with radius
        // 220.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val accentSoft = Color(0xFF49FF88)
            val w = size.width
            val h = size.height

            // The brush and the circle share one centre and radius, so the gradient fades to fully
            // transparent exactly at the circle's edge and leaves no hard rim.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accentSoft.copy(alpha = 0.32f), Color.Transparent),
                    center = Offset(w * 0.22f, h * 0.18f),
                    radius = w * 0.55f,
                ),
                radius = w * 0.55f,
                center = Offset(w * 0.22f, h * 0.18f),
            )

            // Dimmer and wider glow placed right of centre; 0.85w plus a 0.72w radius reaches past
            // the canvas's right edge.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accentSoft.copy(alpha = 0.22f), Color.Transparent),
                    center = Offset(w * 0.85f, h * 0.32f),
                    radius = w * 0.72f,
                ),
                radius = w * 0.72f,
                center = Offset(w * 0.85f, h * 0.32f),
            )

            // Faintest and largest glow, placed low on the screen to balance the two upper ones.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accentSoft.copy(alpha = 0.18f), Color.Transparent),
                    center = Offset(w * 0.46f, h * 0.82f),
                    radius = w * 0.85f,
                ),
                radius = w * 0.85f,
                center = Offset(w * 0.46f, h * 0.82f),
            )
        }

        // Width cap comes first so fillMaxSize only fills up to it on wide layouts.
        Box(
            modifier = (if (maxContentWidth == null) Modifier else Modifier.widthIn(max = maxContentWidth))
                .fillMaxSize()
                .align(Alignment.TopCenter),
            content = content,
        )
    }
}
