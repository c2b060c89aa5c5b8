/*
 * Shows an onboarding carousel over LiquidGlassBackground. The screen has a header with brand text
 * and a skip control, a horizontal pager of slides, a row of page dots and a primary button. One
 * pager state, created in WelcomeScreen, drives the dots, the button label and the button action.
 * WelcomePage builds each slide from one entry of WelcomeSlides. The caller's onFinished runs from
 * the skip control on any page, or from the button on the last page; on earlier pages the button
 * instead animates one page forward in a coroutine.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import kotlinx.coroutines.launch

/**
 * The order here sets both the pager order and the dot order. The page count and the page that
 * shows the finishing label both come from this list, so adding or removing an entry moves them
 * too.
 */
private val WelcomeSlides = listOf(
    WelcomeSlide(R.drawable.welcome_icon_privacy, R.string.welcome_slide_privacy_title, R.string.welcome_slide_privacy_body),
    WelcomeSlide(R.drawable.welcome_icon_vault, R.string.welcome_slide_vault_title, R.string.welcome_slide_vault_body),
    WelcomeSlide(R.drawable.welcome_icon_scam, R.string.welcome_slide_scam_title, R.string.welcome_slide_scam_body),
    WelcomeSlide(R.drawable.welcome_icon_ai, R.string.welcome_slide_ai_title, R.string.welcome_slide_ai_body),
)

@Composable
fun WelcomeScreen(modifier: Modifier = Modifier, onFinished: () -> Unit) {
    // The page count is the list size, so with four slides the pages run from 0 to 3.
    val pagerState = rememberPagerState { WelcomeSlides.size }
    val scope = rememberCoroutineScope()
    // Read during composition, so the button label and its click action follow whatever page the
    // pager reports at the moment; with four slides this is true only on page 3.
    val lastIndex = pagerState.currentPage == WelcomeSlides.lastIndex
    // Shared by the tagline, the selected dot and the button background, so changing it recolours
    // all three together.
    val accentGreen = Color(0xFF49FF88)

    LiquidGlassBackground(modifier) {
        // The status-bar and navigation-bar inset padding keeps the header and the bottom button
        // out from under the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 22.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(stringResource(R.string.app_name), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.welcome_brand_tagline), color = accentGreen.copy(alpha = 0.9f), fontSize = 12.sp)
                }
                // Skip calls onFinished straight away from any page, without scrolling to the end
                // first.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { onFinished() }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text(stringResource(R.string.welcome_skip), color = Color.White.copy(alpha = 0.72f), fontSize = 14.sp) }
            }
            // weight(1f) gives the pager all the height left after the header, dots, button and
            // spacers, which keeps those controls pinned at the top and bottom.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) { page -> WelcomePage(WelcomeSlides[page]) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                for (index in WelcomeSlides.indices) {
                    // The dot for the current page is drawn 8dp wide in the accent colour, and the
                    // other dots 6dp wide in faded white, so the row shows progress.
                    val selected = index == pagerState.currentPage
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(if (selected) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (selected) accentGreen else Color.White.copy(alpha = 0.28f)),
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(accentGreen)
                    .clickable {
                        // On the last page this finishes the screen. Otherwise
                        // animateScrollToPage, a suspending call, is launched in the
                        // composition-bound scope. For example, a tap on page 1 scrolls to page 2,
                        // and a tap on page 3 calls onFinished.
                        if (lastIndex) onFinished()
                        else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label is chosen from the same lastIndex flag as the click action, so the
                // "get started" text appears exactly when a tap would finish.
                Text(
                    stringResource(if (lastIndex) R.string.welcome_get_started else R.string.welcome_next),
                    color = Color(0xFF00180A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(18.dp))
        }
    }
}

@Composable
private fun WelcomePage(slide: WelcomeSlide) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits in a circular glass surface. Its null contentDescription marks it as
        // decorative, since the title text below carries the meaning.
        GlassSurface(Modifier.size(158.dp), CircleShape, contentPadding = PaddingValues(30.dp)) {
            Image(painterResource(slide.iconRes), contentDescription = null, Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(30.dp))
        Text(
            stringResource(slide.titleRes),
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // The body text is capped at 340dp wide and centred, so on wide screens its lines stay
        // short under the title.
        Text(
            stringResource(slide.bodyRes),
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.widthIn(max = 340.dp),
        )
    }
}
