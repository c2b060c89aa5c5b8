package com.veldevan.privacypro.ui.liquidglass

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
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Pill badge marking premium features. The 999.dp corner radius exceeds any height this badge can
 * have, so the corners clamp to half the height and the ends are fully round.
 */
@Composable
internal fun PremiumLabel(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFFFB84D).copy(alpha = 0.18f))
            .border(1.dp, Color(0xFFFFB84D).copy(alpha = 0.55f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.badge_premium),
            color = Color(0xFFFFD38A).copy(alpha = 0.95f),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Search-filterable list of feature cards over a floating footer menu. isPremium defaults to true,
 * so the paywall is only reachable when a caller passes false.
 */
@Composable
fun AllFeaturesScreen(
    modifier: Modifier = Modifier,
    autoFocusSearch: Boolean,
    onBackToHome: () -> Unit,
    onOpenAuthenticator: () -> Unit,
    onOpenScan: () -> Unit,
    onOpenVault: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPrivacyAi: () -> Unit,
    onOpenScamPhishing: () -> Unit,
    onNotificationsClick: () -> Unit = {},
    onWhatsNewClick: () -> Unit = {},
    isPremium: Boolean = true,
    onShowPaywall: () -> Unit = {},
) {
    LiquidGlassBackground(modifier = modifier) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val systemBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // Leaves room below the content for the floating footer menu.
            val footerHeight = 96.dp + 12.dp * 2f + systemBottomPadding
            // With a 24.dp navigation bar inset: 96 + 24 + 24 = 144.dp footer height, so the
            // content gets 152.dp of bottom padding.
            val footerPadding = footerHeight + 8.dp

            val scrollState = rememberScrollState()
            val context = LocalContext.current
            val searchFocusRequester = remember { FocusRequester() }
            val keyboardController = LocalSoftwareKeyboardController.current
            var query by rememberSaveable { mutableStateOf("") }
            // Starts at 1, the All Features tab in the tabs list below. It is saveable, so the
            // selection survives recreation.
            var tabIndex by rememberSaveable { mutableIntStateOf(1) }

	            // Keyed on autoFocusSearch, so this runs again whenever the flag changes. A false
	            // value does nothing. It waits 120 ms before focusing the field and opening the
	            // keyboard. The keyboard controller can be null, in which case only focus is
	            // requested.
	            LaunchedEffect(autoFocusSearch) {
	                if (!autoFocusSearch) return@LaunchedEffect
	                delay(120)
	                searchFocusRequester.requestFocus()
	                keyboardController?.show()
	            }

	            // Strings are read outside remember so they can serve as its keys. A change of
	            // locale or configuration then rebuilds the feature list with the new text.
	            val scan = stringResource(id = R.string.feature_scan_title)
	            val scanSub = stringResource(id = R.string.feature_scan_subtitle)
	            val vault = stringResource(id = R.string.feature_vault_title)
	            val vaultSub = stringResource(id = R.string.feature_vault_subtitle)
	            val authenticator = stringResource(id = R.string.feature_authenticator_title)
	            val authSub = stringResource(id = R.string.feature_authenticator_subtitle)
	            val privacyAi = stringResource(id = R.string.feature_privacy_ai_title)
	            val privacyAiSub = stringResource(id = R.string.feature_privacy_ai_subtitle)
	            val scamPhishing = stringResource(id = R.string.feature_scam_title)
	            val scamPhishingSub = stringResource(id = R.string.feature_scam_subtitle)
	
	            // onOpenSettings is not a key because no feature card uses it.
	            val features = remember(
	                onBackToHome,
	                onOpenAuthenticator,
	                onOpenScan,
	                onOpenVault,
	                onOpenPrivacyAi,
                    onOpenScamPhishing,
	                scan,
	                scanSub,
	                vault,
	                vaultSub,
	                authenticator,
	                authSub,
	                privacyAi,
	                privacyAiSub,
                    scamPhishing,
                    scamPhishingSub,
            ) {
                // Premium flags are fixed here per feature. Any card with isPremium = true is
                // gated by the user's isPremium at click time.
                listOf(
                    FeatureItem(scan, scanSub, Icons.Rounded.Search, isPremium = false, onOpenScan),
                    FeatureItem(vault, vaultSub, Icons.Rounded.Lock, isPremium = false, onOpenVault),
                    FeatureItem(authenticator, authSub, Icons.Rounded.Fingerprint, isPremium = false, onOpenAuthenticator),
                    FeatureItem(privacyAi, privacyAiSub, Icons.Rounded.SmartToy, isPremium = true, onOpenPrivacyAi),
                    FeatureItem(scamPhishing, scamPhishingSub, Icons.Rounded.Security, isPremium = true, onOpenScamPhishing),
                )
            }

            // Matching is case-insensitive on the trimmed query, against title or subtitle. For
            // example, "  VAU " becomes "vau" and matches a "Vault" title. An empty or
            // whitespace-only query returns the full list unchanged.
            val filtered = remember(query, features) {
                val q = query.trim().lowercase()
                if (q.isBlank()) features
                else features.filter { item ->
                    item.title.lowercase().contains(q) || item.subtitle.lowercase().contains(q)
                }
            }

            // The extra bottom padding lets the last card scroll clear of the footer menu, which
            // is drawn over this column rather than below it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    .padding(bottom = footerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(id = R.string.screen_all_features),
                        modifier = Modifier.weight(1f),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    InboxButtons(onNotificationsClick = onNotificationsClick, onWhatsNewClick = onWhatsNewClick)
                }

                Spacer(Modifier.height(12.dp))

                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    contentPadding = PaddingValues(12.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Search,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFF49FF88).copy(alpha = 0.92f),
                        )
                        Spacer(Modifier.size(10.dp))
                        val textStyle = TextStyle(
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        androidx.compose.foundation.text.BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(searchFocusRequester),
                            decorationBox = { inner ->
                                if (query.isBlank()) {
                                    Text(
                                        text = stringResource(id = R.string.search_features_placeholder),
                                        color = Color.White.copy(alpha = 0.38f),
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                inner()
                            },
                            textStyle = textStyle,
                            singleLine = true,
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Premium features remain listed for users without premium. Only their click
                // behaviour changes.
                filtered.forEach { item ->
                    val effectiveOnClick: () -> Unit = {
                        if (item.isPremium && !isPremium) {
                            onShowPaywall()
                        } else {
                            item.onClick()
                        }
                    }
                    // padding comes before clickable, so the 12.dp gap below each card is outside
                    // the tap target.
                    GlassSurface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .clickable(onClick = effectiveOnClick),
                        shape = RoundedCornerShape(26.dp),
                        contentPadding = PaddingValues(14.dp),
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(46.dp)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Color(0xFF49FF88).copy(alpha = 0.10f))
                                        .border(1.dp, Color(0xFF49FF88).copy(alpha = 0.40f), RoundedCornerShape(16.dp)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = item.icon,
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                        tint = Color(0xFF49FF88).copy(alpha = 0.95f),
                                    )
                                }

                                Spacer(Modifier.size(12.dp))

                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = item.title,
                                        color = Color.White.copy(alpha = 0.92f),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = item.subtitle,
                                        color = Color.White.copy(alpha = 0.6f),
                                        fontSize = 12.sp,
                                        lineHeight = 16.sp,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }

                            // The badge overlays the card's top-end corner on top of the row,
                            // rather than taking space in it.
                            if (item.isPremium) {
                                PremiumLabel(modifier = Modifier.align(Alignment.TopEnd))
                            }
                        }
                    }
                }
            }

            // The indices in onSelect depend on this order: 0 home, 1 all features, 2 vault, 3
            // settings.
            val tabs = listOf(
                LiquidGlassFooterTab(stringResource(id = R.string.tab_home), Icons.Rounded.Home),
                LiquidGlassFooterTab(stringResource(id = R.string.tab_all_features), Icons.Rounded.Apps),
                LiquidGlassFooterTab(stringResource(id = R.string.tab_vault), Icons.Rounded.Lock),
                LiquidGlassFooterTab(stringResource(id = R.string.tab_settings), Icons.Rounded.Settings),
            )

            // Anchored to the bottom of BoxWithConstraints and drawn after the column, so it
            // floats above the scrolling content. The bottom padding adds the navigation bar
            // inset.
            LiquidGlassFooterMenu(
                tabs = tabs,
                selectedIndex = tabIndex,
                onSelect = { index ->
                    tabIndex = index
                    when (index) {
                        // Index 1 is this screen and falls through to the else branch, doing
                        // nothing.
                        0 -> onBackToHome()
                        2 -> {
                            // Vault and Settings are opened by calling onBackToHome first, then
                            // the open callback, in that order.
                            onBackToHome()
                            onOpenVault()
                        }
                        3 -> {
                            onBackToHome()
                            onOpenSettings()
                        }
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

/**
 * The What's new and Notifications buttons, each with its unread count; the counts are read
 * again whenever the screen returns and when a push message arrives.
 */
@Composable
private fun InboxButtons(onNotificationsClick: () -> Unit, onWhatsNewClick: () -> Unit) {
    val context = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    var unreadNotifications by remember { mutableIntStateOf(0) }
    var newEntries by remember { mutableIntStateOf(0) }
    OnNotificationReceived { tick++ }
    LaunchedEffect(tick) {
        unreadNotifications = withContext(Dispatchers.IO) { loadUnreadNotificationCount(context) }
        newEntries = withContext(Dispatchers.IO) { loadUnreadWhatsNewCount(context) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            GlassIconButton(onClick = onWhatsNewClick) {
                Icon(Icons.Rounded.AutoAwesome, contentDescription = stringResource(R.string.screen_whats_new), tint = GlassAccent)
            }
            CountBadge(newEntries, Modifier.align(Alignment.TopEnd).testTag("whats_new_badge"))
        }
        Box {
            GlassIconButton(onClick = onNotificationsClick) {
                Icon(Icons.Rounded.NotificationsNone, contentDescription = stringResource(R.string.screen_notifications), tint = GlassAccent)
            }
            CountBadge(unreadNotifications, Modifier.align(Alignment.TopEnd).testTag("notifications_badge"))
        }
    }
}
