package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.veldevan.privacypro.R

/**
 * Frosted glass panel: a dark translucent fill and a faint accent edge, cut to [shape], with the
 * content inset by [contentPadding]. The same glass as the footer menu, so cards and footer match.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(26.dp),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // Clip comes first so the fill and the border follow the shape; the caller's modifier comes
    // before it so outer padding and click areas stay outside the glass.
    Box(
        modifier = modifier
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0D1017).copy(alpha = 0.78f),
                        Color(0xFF070A0F).copy(alpha = 0.66f),
                    ),
                ),
            )
            .border(1.dp, Color(0xFF49FF88).copy(alpha = 0.28f), shape)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * The back arrow that the glass icon buttons show; it mirrors in right-to-left languages.
 */
@Composable
fun BackArrowIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
        tint = Color.White.copy(alpha = 0.92f),
    )
}
