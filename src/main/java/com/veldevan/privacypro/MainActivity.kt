package com.veldevan.privacypro

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.stripe.android.paymentsheet.PaymentSheet
import com.veldevan.privacypro.data.auth.isAppRegistered
import com.veldevan.privacypro.data.billing.StripeResultRelay
import com.veldevan.privacypro.data.billing.StripeSheetHolder
import com.veldevan.privacypro.data.locale.wrapContextWithLocale
import com.veldevan.privacypro.data.onboarding.hasSeenWelcome
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.data.premium.premiumStateVersion
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.ui.liquidglass.AllFeaturesScreen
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
import com.veldevan.privacypro.ui.liquidglass.UpgradeScreen
import com.veldevan.privacypro.ui.liquidglass.WelcomeScreen
import com.veldevan.privacypro.ui.liquidglass.WhatsNewScreen
import com.veldevan.privacypro.ui.theme.PrivacyProTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The start: the app's only activity. Every screen is a destination of one NavHost, reached by
 * the footer routes "home", "features", "vault" and "settings".
 */
class MainActivity : ComponentActivity() {

    /** Asks for POST_NOTIFICATIONS; a refusal only keeps pushes out of the tray (the inbox still gets them). */
    internal val notifPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** The Stripe PaymentSheet the upgrade and credit screens pay through (see onCreate). */
    var stripePaymentSheet: StripeSheetHolder? = null
        private set

    override fun attachBaseContext(newBase: Context) {
        // The saved app language must apply before the first resource is read.
        super.attachBaseContext(newBase.wrapContextWithLocale())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stripe registers the sheet's activity-result launcher, which is only allowed before
        // the activity starts, so the sheet is made here and lent to the screens that pay.
        stripePaymentSheet = createStripePaymentSheet()
        setContent {
            val registered = remember { mutableStateOf(isAppRegistered(this)) }
            // Moves when a background pull brought vault changes, so vault views reload.
            val vaultTick = remember { mutableStateOf(0L) }
            // The loops read registered once, so they restart when it changes; each acts only
            // while the activity is resumed.
            LaunchedEffect(registered.value) { VaultPeriodicSync(this@MainActivity, registered, this@MainActivity, vaultTick)() }
            LaunchedEffect(registered.value) { VaultChangeSyncLoop(registered, this@MainActivity, this@MainActivity, vaultTick)() }
            // Server-granted premium (or its end) reaches the app every 20 s.
            LaunchedEffect(registered.value) { premiumSyncLoop(this@MainActivity, registered, this@MainActivity) }
            PrivacyProTheme {
                val context = LocalContext.current
                val pendingUpdate = remember { mutableStateOf<PendingAppUpdate?>(null) }
                val updateFlowBusy = remember { mutableStateOf(false) }
                // The start's one-off jobs, in this order: What's new entries, the push token, the
                // plan tier, the notification permission, then the update check (which waits on the
                // network).
                LaunchedEffect(Unit) {
                    seedWhatsNew(context)
                    registerPushToken(context)
                    ensurePremiumGranted(context)
                    withContext(Dispatchers.IO) { ensureDefaultPlanTier(context) }
                    requestNotificationPermissionIfNeeded(this@MainActivity)
                    checkAppUpdateAndStore(context, pendingUpdate)
                }
                PrivacyProNavHost(rememberNavController())
                UpdateReminderDialog(pendingUpdate, updateFlowBusy)
            }
        }
    }

    private fun createStripePaymentSheet(): StripeSheetHolder {
        val relay = StripeResultRelay()
        return try {
            StripeSheetHolder(PaymentSheet(this, relay), null, relay)
        } catch (e: RuntimeException) {
            StripeSheetHolder(null, "PaymentSheet could not be created: ${e.message}", relay)
        }
    }

    companion object {
        /** Opens the upgrade screen, for a free account only; a premium one has nothing to buy. */
        fun showPaywall(navController: NavHostController, isPremium: State<Boolean>) {
            if (!isPremium.value) navController.navigate("upgrade") { launchSingleTop = true }
        }
    }
}

/** [MainActivity.showPaywall] for the NavHostController at hand. */
fun NavHostController.showPaywall(isPremium: State<Boolean>) = MainActivity.showPaywall(this, isPremium)

/**
 * The app's routes. The welcome slides show once, on the first start; after them the app opens
 * on Home, the bottom of the back stack that the footer's Home tab returns to.
 */
@Composable
private fun PrivacyProNavHost(navController: NavHostController) {
    val context = LocalContext.current
    // Read once per composition of the host, so finishing the welcome does not rebuild the graph.
    val start = remember { if (hasSeenWelcome(context)) "home" else "welcome" }
    val isPremium = rememberPremiumState(navController)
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
                onOpenAuthenticator = {},
                onOpenScamPhishing = { navController.navigate("scam_phishing") },
                onOpenFeatures = { navController.navigate("features") { launchSingleTop = true } },
                onOpenSettings = { navController.navigate("settings") { launchSingleTop = true } },
            )
        }
        composable("scan") {
            ScanScreen(onBack = { navController.popBackStack() })
        }
        composable("features") {
            // Destinations not written yet take no-op callbacks until their screens join.
            AllFeaturesScreen(
                autoFocusSearch = false,
                onBackToHome = { navController.popBackStack("home", inclusive = false) },
                onOpenAuthenticator = {},
                onOpenScan = { navController.navigate("scan") },
                onOpenVault = {},
                onOpenSettings = { navController.navigateIfPresent("settings") },
                onOpenPrivacyAi = {},
                onOpenScamPhishing = { navController.navigate("scam_phishing") },
                onNotificationsClick = { navController.navigate("notifications") },
                onWhatsNewClick = { navController.navigate("whats_new") },
                isPremium = isPremium.value,
                onShowPaywall = openPaywallA(navController, isPremium),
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
        composable("upgrade") {
            UpgradeScreen(onBack = { navController.popBackStack() })
        }
        composable("settings") {
            SettingsScreen(
                onNavigate = { route ->
                    // Home is the bottom of the stack: its tab goes back to it, as elsewhere.
                    if (route == "home") navController.popBackStack("home", inclusive = false)
                    else navController.navigateIfPresent(route)
                },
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
 * Whether the account is premium, read again whenever a sync changes it and on every navigation
 * (a purchase made on the upgrade screen shows on the screen the user returns to).
 */
@Composable
private fun rememberPremiumState(navController: NavHostController): State<Boolean> {
    val context = LocalContext.current
    val isPremium = remember { mutableStateOf(isPremiumActive(context)) }
    val premiumVersion = premiumStateVersion.collectAsState().value
    val entry = navController.currentBackStackEntryAsState().value
    LaunchedEffect(premiumVersion, entry) { isPremium.value = isPremiumActive(context) }
    return isPremium
}

/**
 * Navigates to [route] when the graph has it; routes whose screens are not in the app yet
 * (vault, upgrade, …) are left alone instead of crashing the navigation.
 */
private fun NavHostController.navigateIfPresent(route: String) {
    if (graph.findNode(route) != null) navigate(route) { launchSingleTop = true }
}
