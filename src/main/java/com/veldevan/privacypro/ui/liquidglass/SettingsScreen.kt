/*
 * Builds the settings tab in Compose: a scrolling column of glass cards and rows over a floating
 * footer menu that stays pinned to the bottom. The profile card and the cloud AI row read the
 * session, plan tier and cloud AI setting through the context and cache them with remember. Two
 * pieces of state tie things together: a counter that makes the profile card read its data again
 * after sign-out, and a flag that opens the language sheet and makes the screen read the language
 * again. Every move to another page goes out through a route string passed to onNavigate or
 * through one of the other callbacks.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.locale.AllAppLanguages
import com.veldevan.privacypro.data.locale.currentAppLanguage
import com.veldevan.privacypro.data.premium.currentAuthDisplayName
import com.veldevan.privacypro.data.premium.currentAuthEmail
import com.veldevan.privacypro.data.premium.firstNameOf
import com.veldevan.privacypro.data.premium.getEffectivePlanTier
import com.veldevan.privacypro.data.premium.isCloudAiEnabled
import com.veldevan.privacypro.data.premium.isPremiumPlan
import com.veldevan.privacypro.data.premium.setCloudAiEnabled
import com.veldevan.privacypro.data.supabase.loadSupabaseSession
import kotlinx.coroutines.launch

/**
 * Settings (footer tab 3): the profile and plan card, general rows (language, devices, app
 * permissions, help), feature settings, the cloud AI switch and the legal pages. Sub-pages and
 * the other tabs are opened by route through [onNavigate].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    onNavigate: (String) -> Unit,
    onUpgradeClick: () -> Unit = {},
    onSignIn: () -> Unit = {},
    onOpenDevices: () -> Unit = {},
    onSignOut: () -> Unit = {},
) {
    val context = LocalContext.current
    // Only the language sheet uses this scope, so it can hide the sheet and then recreate the
    // activity in order.
    val scope = rememberCoroutineScope()
    // Bumped on sign-out so the profile card reads the cleared session again.
    val sessionTick = remember { mutableStateOf(0) }
    // Opens the language sheet while true; the language value below is also keyed on it.
    val showLanguageSheet = remember { mutableStateOf(false) }
    // Keyed on the sheet flag, so the language is read again both when the sheet opens and when it
    // closes, for example true on open and false on dismiss.
    val language = remember(showLanguageSheet.value) { currentAppLanguage(context) }

    // Built again on every recomposition, so the language row's subtitle follows the language
    // value above.
    val rows = listOf(
        SettingsItem(stringResource(R.string.row_language), language.label, Icons.Rounded.Language) { showLanguageSheet.value = true },
        SettingsItem(stringResource(R.string.row_devices), stringResource(R.string.row_devices_subtitle), Icons.Rounded.Devices, onOpenDevices),
        SettingsItem(stringResource(R.string.row_permissions), stringResource(R.string.row_permissions_subtitle), Icons.Rounded.Security) {
            // A failed start of the system settings screen is swallowed, so the tap does nothing
            // instead of crashing; NEW_TASK lets the start work even when the context is not an
            // Activity.
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        SettingsItem(stringResource(R.string.row_help), stringResource(R.string.row_help_subtitle), Icons.Rounded.HelpOutline) { onNavigate("help_feedback") },
    )

    LiquidGlassBackground(modifier = modifier) {
        Box(Modifier.fillMaxSize()) {
            // This inset is added twice, once to the column's bottom padding and once to the
            // footer's offset. With a 24dp bar, the column ends 176dp up and the footer sits 36dp
            // up.
            val systemBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    // Room for the floating footer, as on All features.
                    .padding(bottom = 152.dp + systemBottomPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.screen_settings), color = Color.White.copy(alpha = 0.92f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The counter is raised only after onSignOut returns, so the card reads the
                // session again once it has been cleared.
                ProfileCard(sessionTick.value, onUpgradeClick = onUpgradeClick, onSignIn = onSignIn, onSignOut = {
                    // The activity forgets the session; its registration gate then shows sign-in.
                    onSignOut()
                    sessionTick.value++
                })

                GlassSectionTitle(stringResource(R.string.group_general))
                // The general rows appear in list order: language, devices, permissions, help.
                rows.forEach { item -> GlassRow(item.title, item.subtitle, item.icon, item.onClick) }

                GlassSectionTitle(stringResource(R.string.group_features))
                GlassRow(stringResource(R.string.screen_features), stringResource(R.string.group_features_subtitle), Icons.Rounded.Tune, { onNavigate("feature_settings") })

                GlassSectionTitle(stringResource(R.string.group_cloud_ai))
                // The cloud AI row keeps its own plan and switch state, apart from the profile
                // card.
                CloudAiRow(onUpgradeClick)

                GlassSectionTitle(stringResource(R.string.settings_legal_section_title))
                GlassRow(stringResource(R.string.settings_legal_privacy_policy_title), stringResource(R.string.settings_legal_privacy_policy_subtitle), Icons.Rounded.Policy, { onNavigate("privacy_policy") })
                GlassRow(stringResource(R.string.settings_legal_licenses_title), stringResource(R.string.settings_legal_licenses_subtitle), Icons.Rounded.Code, { onNavigate("licenses") })
            }

            // The indices follow the footer's order: 0 home, 1 all features, 2 vault, 3 settings.
            LiquidGlassFooterMenu(
                tabs = appFooterTabs(),
                selectedIndex = 3,
                onSelect = { index ->
                    when (index) {
                        // Index 3 is this tab and has no branch, so choosing it, or any other
                        // index, does nothing.
                        0 -> onNavigate("home")
                        1 -> onNavigate("features")
                        2 -> onNavigate("vault")
                        else -> Unit
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp + systemBottomPadding),
            )
        }
    }

    // The sheet stays composed only while the flag is true; dismissing it sets the flag to false.
    if (showLanguageSheet.value) {
        // The sheet state is created inside the if, so each opening of the sheet starts from a new
        // state.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(onDismissRequest = { showLanguageSheet.value = false }, sheetState = sheetState) {
            // The current code marks the checked row, and any pick, including the current
            // language, runs the handler.
            LanguageSheetContent(language.code) { code ->
                scope.launch {
                    // This runs first in the coroutine, so the sheet is hidden and the flag reset
                    // before the activity is recreated.
                    hideLanguageSheet(sheetState, context, code, showLanguageSheet)
                    // The activity's resources and layout direction come from attachBaseContext,
                    // so it starts again to show the new language.
                    (context as? Activity)?.recreate()
                }
            }
        }
    }
}

/** The language picker: every app language, the current one checked. */
@Composable
private fun LanguageSheetContent(currentCode: String, onPick: (String) -> Unit) {
    // The bottom padding keeps the last language row clear of the sheet's lower edge.
    Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp)) {
        Text(stringResource(R.string.picker_language), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
        // Rows follow the order of AllAppLanguages, and a tap anywhere on a row picks it.
        AllAppLanguages.forEach { lang ->
            Row(
                Modifier.fillMaxWidth().clickable { onPick(lang.code) }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(lang.label, modifier = Modifier.weight(1f), fontSize = 15.sp)
                // Only the row whose code equals the current code gets the check, and its icon has
                // no content description.
                if (lang.code == currentCode) Icon(Icons.Rounded.Check, contentDescription = null, tint = GlassAccent)
            }
        }
    }
}

/**
 * Who is signed in and on which plan. Free users get the upgrade entry, premium users the
 * manage-plan entry; both go to [onUpgradeClick].
 */
@Composable
private fun ProfileCard(sessionTick: Int, onUpgradeClick: () -> Unit, onSignIn: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    // All four reads are cached until sessionTick changes, so a sign-out here shows at once
    // through the counter, while other changes wait for a new tick or for the card to leave
    // composition.
    val signedIn = remember(sessionTick) { loadSupabaseSession(context) != null }
    val email = remember(sessionTick) { currentAuthEmail(context) }
    val name = remember(sessionTick) { firstNameOf(currentAuthDisplayName(context), email) }
    val tier = remember(sessionTick) { getEffectivePlanTier(context) }
    // Not remembered, but derived on each recomposition from the cached tier, so it changes only
    // when the tier is read again.
    val premium = isPremiumPlan(tier)
    GlassSurface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(26.dp), contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Signed in means a stored session exists, whatever the email or name hold.
            if (signedIn) {
                // A null name or email leaves just the prefix and a trailing space.
                Text(stringResource(R.string.profile_hello_prefix) + " " + (name ?: ""), color = Color.White.copy(alpha = 0.95f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.profile_signed_in) + " " + (email ?: ""), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            } else {
                Text(stringResource(R.string.profile_guest), color = Color.White.copy(alpha = 0.95f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.profile_sign_in_hint), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            // The plan's own name (Free, Monthly, Yearly, Lifetime) as PremiumPrefs keeps it.
            Text(
                tier.name,
                color = if (premium) Color(0xFFFFD38A) else Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
            // The thanks line shows only for premium tiers.
            if (premium) Text(stringResource(R.string.profile_thanks), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button calls the same callback on every plan; only its label changes with
                // premium.
                OutlinedButton(onClick = onUpgradeClick) {
                    Text(stringResource(if (premium) R.string.profile_manage_plan else R.string.profile_upgrade), color = GlassAccent)
                }
                // Exactly one of sign-out or sign-in shows, chosen by the cached signedIn value.
                if (signedIn) {
                    OutlinedButton(onClick = onSignOut) { Text(stringResource(R.string.profile_sign_out), color = Color(0xFFFF6B6B)) }
                } else {
                    OutlinedButton(onClick = onSignIn) { Text(stringResource(R.string.profile_sign_in), color = Color.White) }
                }
            }
        }
    }
}

/** Cloud AI on or off; a free user sees the hint and the switch opens the paywall. */
@Composable
internal fun CloudAiRow(onUpgradeClick: () -> Unit) {
    val context = LocalContext.current
    // Remembered with no key, so the plan is read once while this row stays composed.
    val premium = remember { isPremiumPlan(getEffectivePlanTier(context)) }
    // Starts from the stored setting; after that, only this row's toggle changes it.
    val enabled = remember { mutableStateOf(isCloudAiEnabled(context)) }
    // The row click and the switch both call this, so a free user's tap never writes the setting
    // and opens the paywall instead.
    val toggle: (Boolean) -> Unit = { next ->
        if (!premium) onUpgradeClick() else {
            // The stored setting is written before the state changes, so the switch never shows a
            // value that was not saved.
            setCloudAiEnabled(context, next)
            enabled.value = next
        }
    }
    // The switch shows as checked only when the setting is on and the plan is premium, so a free
    // user sees it off even if a stored true is left over.
    GlassRow(
        title = stringResource(R.string.settings_cloud_ai_title),
        subtitle = when {
            // The free hint comes before the on and off subtitles, so a free user never sees the
            // on or off wording.
            !premium -> stringResource(R.string.settings_cloud_ai_free_hint)
            enabled.value -> stringResource(R.string.settings_cloud_ai_subtitle_on)
            else -> stringResource(R.string.settings_cloud_ai_subtitle_off)
        },
        icon = Icons.Rounded.Cloud,
        onClick = { toggle(!enabled.value) },
        trailing = {
            if (!premium) PremiumLabel()
            Switch(checked = enabled.value && premium, onCheckedChange = toggle)
        },
    )
}
