package com.veldevan.privacypro

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.veldevan.privacypro.data.auth.isAppRegistered
import com.veldevan.privacypro.data.locale.wrapContextWithLocale
import com.veldevan.privacypro.data.onboarding.hasSeenWelcome
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.ui.liquidglass.AllFeaturesScreen
import com.veldevan.privacypro.ui.liquidglass.AuthenticatorScreen
import com.veldevan.privacypro.ui.liquidglass.FeatureSettingsScreen
import com.veldevan.privacypro.ui.liquidglass.HelpFeedbackScreen
import com.veldevan.privacypro.ui.liquidglass.HomeScreen
import com.veldevan.privacypro.ui.liquidglass.LiveChatScreen
import com.veldevan.privacypro.ui.liquidglass.NotificationsScreen
import com.veldevan.privacypro.ui.liquidglass.OpenSourceLicensesScreen
import com.veldevan.privacypro.ui.liquidglass.PrivacyPolicyScreen
import com.veldevan.privacypro.ui.liquidglass.ScamPhishingScreen
import com.veldevan.privacypro.ui.liquidglass.ScanScreen
import com.veldevan.privacypro.ui.liquidglass.SettingsScreen
import com.veldevan.privacypro.ui.liquidglass.WelcomeScreen
import com.veldevan.privacypro.ui.liquidglass.WhatsNewScreen
import com.veldevan.privacypro.ui.theme.PrivacyProTheme

/**
 * The start: the app's only activity. Every screen is a destination of one NavHost, reached by
 * the footer routes "home", "features", "vault" and "settings".
 */
class MainActivity : ComponentActivity() {

    /** Asks for POST_NOTIFICATIONS; a refusal only keeps pushes out of the tray (the inbox still gets them). */
    internal val notifPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun attachBaseContext(newBase: Context) {
        // The saved app language must apply before the first resource is read.
        super.attachBaseContext(newBase.wrapContextWithLocale())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val registered = remember { mutableStateOf(isAppRegistered(this)) }
            // Moves when a background pull brought vault changes, so vault views reload.
            val vaultTick = remember { mutableStateOf(0L) }
            // Both loops read registered once, so they restart when it changes; each acts only
            // while the activity is resumed.
            LaunchedEffect(registered.value) { VaultPeriodicSync(this@MainActivity, registered, this@MainActivity, vaultTick)() }
            LaunchedEffect(registered.value) { VaultChangeSyncLoop(registered, this@MainActivity, this@MainActivity, vaultTick)() }
            PrivacyProTheme {
                val context = LocalContext.current
                val pendingUpdate = remember { mutableStateOf<PendingAppUpdate?>(null) }
                val updateFlowBusy = remember { mutableStateOf(false) }
                // The start's one-off jobs, in this order: What's new entries, the push token,
                // the notification permission, then the update check (which waits on the network).
                LaunchedEffect(Unit) {
                    seedWhatsNew(context)
                    registerPushToken(context)
                    requestNotificationPermissionIfNeeded(this@MainActivity)
                    checkAppUpdateAndStore(context, pendingUpdate)
                }
                PrivacyProNavHost(rememberNavController())
                UpdateReminderDialog(pendingUpdate, updateFlowBusy)
            }
        }
    }
}

/**
 * The app's routes. The welcome slides show once, on the first start; after them the app opens
 * on Home, the bottom of the back stack that the footer's Home tab returns to.
 */
@Composable
private fun PrivacyProNavHost(navController: NavHostController) {
    val context = LocalContext.current
    // Read once per composition of the host, so finishing the welcome does not rebuild the graph.
    val start = remember { if (hasSeenWelcome(context)) "home" else "welcome" }
    NavHost(navController = navController, startDestination = start) {
        composable("welcome") {
            WelcomeScreen(onFinished = {
                setWelcomeSeen(context, true)
                // The welcome leaves the back stack, so Back from the app does not return to it.
                navController.navigate("home") { popUpTo("welcome") { inclusive = true } }
            })
        }
        composable("home") {
            HomeScreen(
                onOpenScan = { navController.navigate("scan") },
                onOpenVault = {},
                onOpenAuthenticator = { navController.navigate("authenticator") },
                onOpenScamPhishing = { navController.navigate("scam_phishing") },
                onOpenFeatures = { navController.navigate("features") { launchSingleTop = true } },
                onOpenSettings = { navController.navigate("settings") { launchSingleTop = true } },
            )
        }
        composable("authenticator") {
            AuthenticatorScreen(onBack = { navController.popBackStack() })
        }
        composable("scan") {
            ScanScreen(onBack = { navController.popBackStack() })
        }
        composable("features") {
            // Destinations not written yet take no-op callbacks until their screens join.
            AllFeaturesScreen(
                autoFocusSearch = false,
                onBackToHome = { navController.popBackStack("home", inclusive = false) },
                onOpenAuthenticator = { navController.navigate("authenticator") },
                onOpenScan = { navController.navigate("scan") },
                onOpenVault = {},
                onOpenSettings = { navController.navigateIfPresent("settings") },
                onOpenPrivacyAi = {},
                onOpenScamPhishing = { navController.navigate("scam_phishing") },
                onNotificationsClick = { navController.navigate("notifications") },
                onWhatsNewClick = { navController.navigate("whats_new") },
            )
        }
        composable("scam_phishing") {
            ScamPhishingScreen(
                // Pops this screen only: the footer calls onBack after onNavigate, when this
                // screen has already left the stack, and a bare popBackStack would then empty it.
                onBack = { navController.popBackStack("scam_phishing", inclusive = true) },
                // Footer routes whose screens are not written yet do nothing.
                onNavigate = { route ->
                    when (route) {
                        "home" -> navController.popBackStack("home", inclusive = false)
                        "features" -> navController.navigate("features") { popUpTo("features") { inclusive = true } }
                    }
                },
            )
        }
        composable("settings") {
            SettingsScreen(
                onNavigate = { route ->
                    // Home is the bottom of the stack: its tab goes back to it, as elsewhere.
                    if (route == "home") navController.popBackStack("home", inclusive = false)
                    else navController.navigateIfPresent(route)
                },
                // The upgrade screen joins with the plans work; until then "upgrade" is absent.
                onUpgradeClick = { navController.navigateIfPresent("upgrade") },
            )
        }
        composable("feature_settings") {
            FeatureSettingsScreen(
                onBack = { navController.popBackStack() },
                onUpgradeClick = { navController.navigateIfPresent("upgrade") },
            )
        }
        composable("notifications") { NotificationsScreen(onBack = { navController.popBackStack() }) }
        composable("whats_new") { WhatsNewScreen(onBack = { navController.popBackStack() }) }
        composable("privacy_policy") { PrivacyPolicyScreen(onBackClick = { navController.popBackStack() }) }
        composable("licenses") { OpenSourceLicensesScreen(onBack = { navController.popBackStack() }) }
        composable("help_feedback") {
            HelpFeedbackScreen(onBack = { navController.popBackStack() }, onOpenLiveChat = { navController.navigate("live_chat") })
        }
        composable("live_chat") { LiveChatScreen(onBack = { navController.popBackStack() }) }
    }
}

/**
 * Navigates to [route] when the graph has it; routes whose screens are not in the app yet
 * (vault, upgrade, …) are left alone instead of crashing the navigation.
 */
private fun NavHostController.navigateIfPresent(route: String) {
    if (graph.findNode(route) != null) navigate(route) { launchSingleTop = true }
}
