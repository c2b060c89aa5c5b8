/*
 * Holds one shared composable lambda that draws the empty state of the what's-new card: a rounded
 * icon tile above a title and a centered subtitle, stacked in a full-width column. Because it is
 * typed as a BoxScope extension, it can only be placed inside a Box content block. Both texts are
 * read with stringResource, so they follow the device locale and recompose with configuration
 * changes.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R

object ComposableSingletonsWhatsNewScreen {
    // Empty-state content of the "what's new" card
    // Kept as the composable lambda itself: the compiler wraps it in its own ComposableLambda, and
    // a second hand-made wrapper (or a cast to Function3) fails at run time.
    internal val emptyStateContent: @Composable BoxScope.() -> Unit =
            {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The tile is a 104dp square clipped to 30dp corners. The border is given the
                    // same RoundedCornerShape so the outline follows the clipped corners. Fill and
                    // border use one base color at 10% and 24% alpha, so the edge reads stronger
                    // than the fill.
                    Box(
                        modifier = Modifier
                            .size(104.dp)
                            .clip(RoundedCornerShape(30.dp))
                            .background(Color(0xFF49FF88).copy(alpha = 0.10f))
                            .border(1.dp, Color(0xFF49FF88).copy(alpha = 0.24f), RoundedCornerShape(30.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description is null so accessibility services skip the icon
                        // as decorative, leaving the title to carry the meaning. At 48dp inside
                        // the 104dp tile, centering leaves (104 - 48) / 2 = 28dp on each side.
                        Icon(
                            imageVector = Icons.Rounded.AutoAwesome,
                            contentDescription = null,
                            tint = Color(0xFF49FF88).copy(alpha = 0.86f),
                            modifier = Modifier.size(48.dp)
                        )
                    }
                    // Inside a Column only the height of this spacer matters, giving an 18dp gap
                    // between the tile and the title.
                    Spacer(Modifier.size(18.dp))
                    Text(
                        text = stringResource(R.string.whats_new_empty_title),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // This gap is much smaller than the 18dp one above, so the title and subtitle
                    // read as one block.
                    Spacer(Modifier.size(6.dp))
                    // The subtitle can wrap, so it is center-aligned to match the column's
                    // horizontal centering. Its 18sp line height sits 5sp above the 13sp font
                    // size, and its 0.62 alpha against the title's 0.92 marks it as secondary
                    // text.
                    Text(
                        text = stringResource(R.string.whats_new_empty_subtitle),
                        color = Color.White.copy(alpha = 0.62f),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
}
