/*
 * Runs an in-app WebView browser screen in Compose with an address bar, a navigation toolbar and a
 * settings sheet of privacy toggles. Typed input goes through normalizeInputToUrl and an optional
 * http-to-https upgrade into currentUrl and a direct loadUrl. The WebView's clients then feed
 * loading, progress, URL and back/forward state back into Compose state. The JavaScript and cookie
 * toggles reach the view through applyWebSettings, both when the view is created and on each
 * AndroidView update. clearPrivateData wipes browsing data from the Close button, from the
 * settings sheet button and, when the clear-on-exit toggle is on, when the screen leaves
 * composition.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.East
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.West
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.veldevan.privacypro.R
import java.net.URLEncoder

/**
 * Percent-encodes the whole query as form data, so spaces become '+' and reserved characters are
 * escaped; for example "privacy tips & tools" becomes q=privacy+tips+%26+tools.
 */
private fun googleSearchUrl(query: String): String {
    val encoded = URLEncoder.encode(query, "UTF-8")
    return "https://www.google.com/search?q=$encoded"
}

/**
 * Turns address-bar text into a loadable URL by trying cases in order. Blank input maps to the
 * search home page. Text with an http or https prefix passes through unchanged. A spaceless token
 * containing a dot is treated as a host. Anything else becomes a search.
 */
private fun normalizeInputToUrl(input: String): String {
    val raw = input.trim()
    if (raw.isBlank()) return "https://www.google.com"

    val hasScheme = raw.startsWith("http://") || raw.startsWith("https://")
    if (hasScheme) return raw

    // A single token with a dot, such as "example.com/path", gets https prepended, while "kotlin"
    // (no dot) and "what is kotlin.io" (has a space) go to search instead.
    val looksLikeHost = !raw.contains(" ") && raw.contains(".")
    if (looksLikeHost) return "https://$raw"

    return googleSearchUrl(raw)
}

/**
 * Pushes the JavaScript and cookie toggles into one WebView's settings and into the app-wide
 * CookieManager. All other settings are fixed values that every call reapplies unchanged.
 */
private fun applyWebSettings(
    view: WebView,
    javaScriptEnabled: Boolean,
    blockAllCookies: Boolean,
    blockThirdPartyCookies: Boolean
) {
    view.settings.javaScriptEnabled = javaScriptEnabled
    // DOM storage stays on whatever the toggles say; what it stores is removed by
    // WebStorage.deleteAllData in clearPrivateData.
    view.settings.domStorageEnabled = true
    view.settings.databaseEnabled = false
    view.settings.cacheMode = WebSettings.LOAD_DEFAULT
    // With multiple-window support off, WebChromeClient.onCreateWindow is not used, and this
    // screen has no handling for a separate window.
    view.settings.setSupportMultipleWindows(false)
    view.settings.builtInZoomControls = false
    view.settings.displayZoomControls = false
    view.settings.mediaPlaybackRequiresUserGesture = true
    // File and content URL access are both off, so pages loaded in this view cannot open file: or
    // content: resources through it.
    view.settings.allowFileAccess = false
    view.settings.allowContentAccess = false

    // Cookie policy: blocking all cookies also blocks third-party cookies.
    CookieManager.getInstance().setAcceptCookie(!blockAllCookies)
    // Third-party cookies are accepted only when both block flags are false; every other
    // combination passes false. setAcceptCookie applies to the whole app, while third-party
    // acceptance is set for this one view.
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, !blockThirdPartyCookies && !blockAllCookies)
}

/**
 * Wipes data at two scopes. History, cache and form data are cleared only when a non-null view is
 * passed, while web storage and cookies are cleared for the whole app on every call, even with
 * null. clearCache(true) also removes cached files on disk. clearHistory keeps the current entry,
 * so an empty back stack needs a second clear after the next page loads.
 */
internal fun clearPrivateData(view: WebView?) {
    view?.clearHistory()
    view?.clearCache(true)
    view?.clearFormData()
    // Local storage and the other web storage that DOM storage filled.
    WebStorage.getInstance().deleteAllData()
    // removeAllCookies runs asynchronously and has no callback here; flush then asks CookieManager
    // to write its current cookie store to storage.
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
}

/**
 * Splits its state in two. Toggle values, address text and the current URL use rememberSaveable
 * and survive recreation, while loading, progress and back/forward flags use remember and are
 * refilled by the WebView callbacks. onBack is reached from the top-left arrow, and from the
 * system back gesture once the WebView has no history left.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivateBrowserScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val accent = MaterialTheme.colorScheme.primary
    // skipPartiallyExpanded makes the settings sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Defaults: clear on exit, HTTPS-only and third-party cookie blocking start on, JavaScript
    // starts enabled, and blocking all cookies starts off.
    var clearOnExit by rememberSaveable { mutableStateOf(true) }
    var privacyModeStrict by rememberSaveable { mutableStateOf(true) } // default true
    var privacyModeJsEnabled by rememberSaveable { mutableStateOf(true) }
    var privacyModeBlockThirdPartyCookies by rememberSaveable { mutableStateOf(true) }
    var privacyModeBlockAllCookies by rememberSaveable { mutableStateOf(false) }

    var addressText by rememberSaveable { mutableStateOf("") }
    // Starts at the search home page; the Home and Close buttons reset it to the same address.
    var currentUrl by rememberSaveable { mutableStateOf("https://www.google.com") }
    // These flags need not be saveable because the WebView callbacks and the update block set them
    // again for each page.
    var isPageLoading by remember { mutableStateOf(false) }
    var pageProgress by remember { mutableFloatStateOf(0f) }
    var canGoBack by remember { mutableStateOf(false) }
    var canGoForward by remember { mutableStateOf(false) }
    // Holds the WebView built by the AndroidView factory so that click handlers, BackHandler and
    // onDispose can reach it. It is null until the factory has run, so each use goes through a
    // safe call.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Set by Close: the page it loads becomes the first entry once it has started.
    var clearHistoryOnLoad by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the onDispose block, created once under the key Unit, read the
    // latest toggle value instead of the value from the first composition.
    val currentClearOnExit by rememberUpdatedState(clearOnExit)

    // When the screen leaves composition, clear data if the toggle is on.
    DisposableEffect(Unit) {
        // This runs when the screen leaves composition. `webViewRef` still holds the view at that
        // point, so history, cache and form data are cleared along with the cookies. An activity
        // recreated for a configuration change keeps the session.
        onDispose {
            // A rotation or other configuration change skips the wipe. A context that is not an
            // Activity yields null, which counts as not changing, so the wipe runs.
            if (currentClearOnExit && (context as? Activity)?.isChangingConfigurations != true) {
                clearPrivateData(webViewRef.value)
            }
            // The view is destroyed on every disposal whatever the toggle says, and only after
            // clearPrivateData, so the clear still works on a live view.
            webViewRef.value?.destroy()
        }
    }

    // Back first walks the WebView's own history and leaves the screen only when there is nothing
    // left to go back to.
    BackHandler(enabled = true) {
        val wv = webViewRef.value
        if (wv != null && wv.canGoBack()) wv.goBack() else onBack.invoke()
    }

    LiquidGlassBackground(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            // ===== Top bar: Back + Address bar + Progress =====
            GlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                shape = RoundedCornerShape(22.dp),
                contentPadding = PaddingValues(12.dp)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Unlike the system back gesture, this arrow calls onBack directly without
                        // stepping back through page history.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(onClick = onBack)
                                .padding(4.dp),
                            tint = Color.White.copy(alpha = 0.86f)
                        )

                        Spacer(modifier = Modifier.size(8.dp))

                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 40.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.White.copy(alpha = 0.06f))
                                .border(
                                    width = 1.dp,
                                    color = Color.White.copy(alpha = 0.12f),
                                    shape = RoundedCornerShape(14.dp)
                                )
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The field only edits addressText, and nothing loads until the search
                            // icon is pressed. onPageStarted overwrites this text with each page's
                            // URL, including redirects and link targets the user did not type.
                            BasicTextField(
                                value = addressText,
                                onValueChange = { addressText = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(
                                    color = Color.White.copy(alpha = 0.92f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                ),
                                singleLine = true,
                                decorationBox = { innerTextField ->
                                    if (addressText.isBlank()) {
                                        // The placeholder shows whenever the text is blank and is
                                        // drawn in the same decoration box as the inner field.
                                        Text(
                                            text = stringResource(id = R.string.pb_address_placeholder),
                                            color = Color.White.copy(alpha = 0.38f),
                                            fontSize = 12.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1
                                        )
                                    }
                                    innerTextField()
                                }
                            )
                        }

                        Spacer(modifier = Modifier.size(8.dp))

                        Icon(
                            imageVector = Icons.Rounded.Search,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable {
                                    // A direct load skips shouldOverrideUrlLoading, so HTTPS-only upgrades it here.
                                    val url = normalizeInputToUrl(addressText).let {
                                        if (privacyModeStrict && it.startsWith("http://")) "https://" + it.removePrefix("http://") else it
                                    }
                                    // currentUrl is updated along with the direct load, so the
                                    // target survives recreation through rememberSaveable and is
                                    // what the factory loads into a new view.
                                    currentUrl = url
                                    webViewRef.value?.loadUrl(url)
                                }
                                .padding(4.dp),
                            tint = accent.copy(alpha = 0.95f)
                        )

                        Spacer(modifier = Modifier.size(6.dp))

                        // Opens the settings sheet; showSettings is saveable, so an open sheet
                        // stays open across recreation.
                        Icon(
                            imageVector = Icons.Rounded.MoreVert,
                            contentDescription = null,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(onClick = { showSettings = true })
                                .padding(4.dp),
                            tint = Color.White.copy(alpha = 0.86f)
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // Tight loading progress strip.
                    LinearProgressIndicator(
                        progress = { pageProgress.coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (isPageLoading) 5.dp else 0.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.Transparent),
                        color = accent,
                        trackColor = Color.White.copy(alpha = 0.10f)
                    )
                }
            }

            // ===== WebView container =====
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once for each view instance and builds the WebView. The update
                // block runs after it and again whenever state it reads changes, such as a toggle
                // or currentUrl. It reapplies settings, reloads currentUrl if the view's URL
                // differs, and refreshes the back/forward flags.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = {
                        WebView(context).apply {
                            webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(view: WebView, newProgress: Int) {
                                    // WebView reports progress from 0 to 100, so 45 becomes 0.45f
                                    // for the indicator.
                                    pageProgress = newProgress / 100f
                                }
                            }
                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(
                                    view: WebView,
                                    request: WebResourceRequest
                                ): Boolean {
                                    val uri = request.url
                                    // HTTPS-only: upgrade plain http navigations.
                                    if (privacyModeStrict && uri.scheme == "http") {
                                        view.loadUrl(uri.buildUpon().scheme("https").build().toString())
                                        return true
                                    }
                                    return false
                                }

                                // Loading starts here, and both currentUrl and the address field
                                // follow the page that is actually loading, so redirects and link
                                // clicks show up in the bar.
                                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                    isPageLoading = true
                                    if (url != null) {
                                        currentUrl = url
                                        addressText = url
                                    }
                                }

                                // Back/forward availability is refreshed after the page finishes
                                // and after any pending history clear, so the toolbar arrows
                                // reflect the cleared stack.
                                override fun onPageFinished(view: WebView, url: String?) {
                                    isPageLoading = false
                                    if (clearHistoryOnLoad) {
                                        clearHistoryOnLoad = false
                                        view.clearHistory()
                                    }
                                    canGoBack = view.canGoBack()
                                    canGoForward = view.canGoForward()
                                }
                            }
                            // Settings are applied before the first loadUrl, so the first page
                            // already uses the chosen JavaScript and cookie policy. The view
                            // reaches webViewRef only after that load is issued.
                            applyWebSettings(
                                view = this,
                                javaScriptEnabled = privacyModeJsEnabled,
                                blockAllCookies = privacyModeBlockAllCookies,
                                blockThirdPartyCookies = privacyModeBlockThirdPartyCookies
                            )
                            loadUrl(currentUrl)
                            webViewRef.value = this
                        }
                    },
                    update = { view ->
                        applyWebSettings(
                            view = view,
                            javaScriptEnabled = privacyModeJsEnabled,
                            blockAllCookies = privacyModeBlockAllCookies,
                            blockThirdPartyCookies = privacyModeBlockThirdPartyCookies
                        )
                        if (view.url != currentUrl) view.loadUrl(currentUrl)
                        canGoBack = view.canGoBack()
                        canGoForward = view.canGoForward()
                    }
                )
            }

            // ===== Bottom toolbar =====
            GlassSurface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                shape = RoundedCornerShape(26.dp),
                contentPadding = PaddingValues(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // These arrows are enabled from canGoBack and canGoForward, which are
                    // refreshed in onPageFinished and in the update block.
                    ToolbarIcon(
                        enabled = canGoBack,
                        icon = Icons.Rounded.West,
                        onClick = { webViewRef.value?.goBack() }
                    )
                    ToolbarIcon(
                        enabled = canGoForward,
                        icon = Icons.Rounded.East,
                        onClick = { webViewRef.value?.goForward() }
                    )
                    // Refresh is always enabled; with no view yet, its safe call does nothing.
                    ToolbarIcon(
                        enabled = true,
                        icon = Icons.Rounded.Refresh,
                        onClick = { webViewRef.value?.reload() }
                    )
                    // Home empties the address field instead of showing the home URL, but
                    // onPageStarted fills it in again once the page begins loading.
                    ToolbarIcon(
                        enabled = true,
                        icon = Icons.Rounded.Home,
                        onClick = {
                            currentUrl = "https://www.google.com"
                            addressText = ""
                            webViewRef.value?.loadUrl(currentUrl)
                        }
                    )
                    // Close wipes all data first, then loads the home page and sets
                    // clearHistoryOnLoad. onPageFinished then clears history again, leaving the
                    // home page as the only entry, so the next back press falls through to onBack.
                    ToolbarIcon(
                        enabled = true,
                        icon = Icons.Rounded.Close,
                        onClick = {
                            clearPrivateData(webViewRef.value)
                            currentUrl = "https://www.google.com"
                            addressText = ""
                            // clearHistory keeps the current entry, so it runs again once the home page is in.
                            clearHistoryOnLoad = true
                            webViewRef.value?.loadUrl(currentUrl)
                        }
                    )
                }
            }
        }

        // ===== Settings sheet (glass-like) =====
        if (showSettings) {
            // Dismissing the sheet only hides it. Toggle changes already took effect through their
            // state, so there is no save step.
            ModalBottomSheet(
                onDismissRequest = { showSettings = false },
                sheetState = sheetState,
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp)
                        .padding(bottom = 22.dp)
                ) {
                    Text(
                        text = stringResource(id = R.string.pb_settings_header),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    // Each row writes one saveable flag. Clear on exit is read only at disposal,
                    // and HTTPS-only only on a navigation or a search. The JavaScript and cookie
                    // rows reach the WebView through applyWebSettings in the update block.
                    SettingsToggleRow(
                        title = stringResource(id = R.string.pb_clear_on_exit_title),
                        subtitle = stringResource(id = R.string.pb_clear_on_exit_subtitle),
                        value = clearOnExit,
                        onValueChange = { clearOnExit = it }
                    )
                    SettingsToggleRow(
                        title = stringResource(id = R.string.pb_https_only_title),
                        subtitle = stringResource(id = R.string.pb_https_only_subtitle),
                        value = privacyModeStrict,
                        onValueChange = { privacyModeStrict = it }
                    )
                    SettingsToggleRow(
                        title = stringResource(id = R.string.pb_javascript_title),
                        subtitle = stringResource(id = R.string.pb_javascript_subtitle),
                        value = privacyModeJsEnabled,
                        onValueChange = { privacyModeJsEnabled = it }
                    )
                    SettingsToggleRow(
                        title = stringResource(id = R.string.pb_block_3p_cookies_title),
                        subtitle = stringResource(id = R.string.pb_block_3p_cookies_subtitle),
                        value = privacyModeBlockThirdPartyCookies,
                        onValueChange = { privacyModeBlockThirdPartyCookies = it }
                    )
                    SettingsToggleRow(
                        title = stringResource(id = R.string.pb_block_all_cookies_title),
                        subtitle = stringResource(id = R.string.pb_block_all_cookies_subtitle),
                        value = privacyModeBlockAllCookies,
                        onValueChange = { privacyModeBlockAllCookies = it }
                    )

                    Spacer(modifier = Modifier.height(14.dp))

                    // Clears data at once and closes the sheet. Unlike Close, it keeps the current
                    // page loaded and leaves currentUrl alone, so that page stays as the remaining
                    // history entry.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(accent)
                            .clickable {
                                clearPrivateData(webViewRef.value)
                                showSettings = false
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(id = R.string.pb_clear_data_cta),
                            color = Color(0xFF00180A),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed 44dp rounded toolbar button. When disabled, it dims the icon and drops the
 * clickable modifier entirely, so taps do nothing and no ripple shows.
 */
@Composable
private fun ToolbarIcon(
    enabled: Boolean,
    icon: ImageVector,
    onClick: () -> Unit
) {
    val tint = if (enabled) Color.White.copy(alpha = 0.92f)
    else Color.White.copy(alpha = 0.35f)
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(16.dp)
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint
        )
    }
}

/**
 * Lays out a title and subtitle beside a Switch. The row holds no state and passes the switch's
 * new value straight to onValueChange.
 */
@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    value: Boolean,
    onValueChange: (Boolean) -> Unit
) {
    GlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width the Switch leaves, so a long subtitle
            // wraps instead of pushing the switch out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.62f),
                    fontSize = 11.sp,
                    lineHeight = 14.sp
                )
            }
            Switch(checked = value, onCheckedChange = onValueChange)
        }
    }
}
