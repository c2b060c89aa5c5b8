package com.veldevan.privacypro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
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
import com.veldevan.privacypro.data.premium.sessionEmailVerified
import com.veldevan.privacypro.data.supabase.DeviceRegistration
import com.veldevan.privacypro.data.supabase.clearSupabaseSession
import com.veldevan.privacypro.data.supabase.loadSupabaseSession
import com.veldevan.privacypro.data.update.PendingAppUpdate
import com.veldevan.privacypro.ui.liquidglass.AllFeaturesScreen
import com.veldevan.privacypro.ui.liquidglass.AuthScreen
import com.veldevan.privacypro.ui.liquidglass.AuthenticatorScreen
import com.veldevan.privacypro.ui.liquidglass.CreditsPanel
import com.veldevan.privacypro.ui.liquidglass.DeviceGateScreen
import com.veldevan.privacypro.ui.liquidglass.DevicesScreen
import com.veldevan.privacypro.ui.liquidglass.FeatureSettingsScreen
import com.veldevan.privacypro.ui.liquidglass.ForgotPasswordScreen
import com.veldevan.privacypro.ui.liquidglass.GlassPage
import com.veldevan.privacypro.ui.liquidglass.HelpFeedbackScreen
import com.veldevan.privacypro.ui.liquidglass.HomeScreen
import com.veldevan.privacypro.ui.liquidglass.LiveChatScreen
import com.veldevan.privacypro.ui.liquidglass.NotificationsScreen
import com.veldevan.privacypro.ui.liquidglass.OpenSourceLicensesScreen
import com.veldevan.privacypro.ui.liquidglass.PrivacyAiScreen
import com.veldevan.privacypro.ui.liquidglass.PrivacyPolicyScreen
import com.veldevan.privacypro.ui.liquidglass.ScamPhishingScreen
import com.veldevan.privacypro.ui.liquidglass.ScanScreen
import com.veldevan.privacypro.ui.liquidglass.SettingsScreen
import com.veldevan.privacypro.ui.liquidglass.UpgradeScreen
import com.veldevan.privacypro.ui.liquidglass.VaultScreen
import com.veldevan.privacypro.ui.liquidglass.VerifyAccountScreen
import com.veldevan.privacypro.ui.liquidglass.WelcomeScreen
import com.veldevan.privacypro.ui.liquidglass.WhatsNewScreen
import com.veldevan.privacypro.ui.liquidglass.extractOtpFromAnyText
import com.veldevan.privacypro.ui.theme.PrivacyProTheme
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Routes of the signed-out side of the registration gate. */
private val AUTH_ROUTES = setOf("auth", "verify", "forgot_password")

/**
 * The start: the app's only activity. Every screen is a destination of one NavHost, reached by
 * the footer routes "home", "features", "vault" and "settings". Only a signed-in, verified account
 * on a device within the account's limit gets past the sign-in and device gates.
 */
class MainActivity : FragmentActivity() {

    /** Asks for POST_NOTIFICATIONS; a refusal only keeps pushes out of the tray (the inbox still gets them). */
    internal val notifPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** The graph's controller, for links that arrive through [onNewIntent]. */
    var navControllerRef: WeakReference<NavHostController>? = null

    /** The route on screen, kept by [trackDestinations]. */
    var currentRoute: String? = null

    /** An e-mail verification link not yet shown: (email, code). */
    var pendingVerifyDeeplink: Pair<String, String>? = null

    /** A password-recovery link not yet shown: (email, code). */
    var pendingRecoveryDeeplink: Pair<String, String>? = null

    /** Bumped when a link is stashed, so the composition picks it up. */
    internal val deeplinkTick = mutableIntStateOf(0)

    /** True while a signed-in, verified account uses the app (the registration gate). */
    internal val registered = mutableStateOf(false)

    /** The registration that hit the account's device limit, while it blocks the app. */
    internal val deviceGate = mutableStateOf<DeviceRegistration?>(null)

    /** Bumped to re-read the stored session (start, each sign-in, sign-out). */
    internal val sessionEpoch: MutableState<Int> = mutableIntStateOf(0)

    /** A note the sign-in screen shows (e.g. after a password reset); sign-out clears it. */
    internal val authMessage = mutableStateOf<String?>(null)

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
        // The stored flag opens the right side of the gate at once; the session check that
        // follows corrects it.
        registered.value = isAppRegistered(this)
        setContent {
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
                PrivacyProNavHost(this@MainActivity, rememberNavController(), vaultTick)
                UpdateReminderDialog(pendingUpdate, updateFlowBusy)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        navControllerRef?.get()?.let { handleIntentDeepLink(intent, it) }
    }

    @Deprecated("Facebook's Activity login answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FacebookCallbackForwarder.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Signs this device out: drops the stored session; the registration gate then clears the local
     * flags and shows the sign-in screen. Screens reach it as `(context as MainActivity).signOut()`
     * or through the NavHost's `activity.signOut()`.
     */
    fun signOut() {
        runCatching { clearSupabaseSession(this) }
        deviceGate.value = null
        authMessage.value = null
        sessionEpoch.value = sessionEpoch.value + 1
    }

    /**
     * Opens an e-mail verification or password-recovery link (the intent's data, or the
     * `deep_link` extra of a notification tap): its e-mail and code are stashed for the screen
     * and the screen is opened. A signed-in user has no use for either, so it is ignored then.
     */
    fun handleIntentDeepLink(intent: Intent?, navController: NavHostController) {
        if (intent == null) return
        val link = intent.dataString ?: intent.getStringExtra("deep_link") ?: return
        val uri = Uri.parse(link)
        val email = runCatching { uri.getQueryParameter("email") }.getOrNull()?.trim().orEmpty()
        val code = extractOtpFromAnyText(link) ?: return
        if (email.isEmpty() || registered.value) return
        val recovery = uri.getQueryParameter("type") == "recovery" || link.contains("recover", ignoreCase = true) ||
            link.contains("reset", ignoreCase = true)
        // Consumed once: a later recomposition must not reopen the same link.
        intent.data = null
        intent.removeExtra("deep_link")
        if (recovery) pendingRecoveryDeeplink = email to code else pendingVerifyDeeplink = email to code
        deeplinkTick.intValue++
        navController.navigate(if (recovery) "forgot_password" else "verify") { launchSingleTop = true }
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
 * The app's routes. The welcome slides show once, on the first start; then the registration gate:
 * signed out, the sign-in screen (with verification and password reset); signed in, the app, which
 * opens on Home (the bottom of the back stack that the footer's Home tab returns to), unless the
 * device gate stops it.
 */
@Composable
private fun PrivacyProNavHost(activity: MainActivity, navController: NavHostController, vaultTick: State<Long>) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val registered = activity.registered
    val deviceGate = activity.deviceGate
    val sessionEpoch = activity.sessionEpoch
    // The e-mail and code the verify and forgot-password routes open with.
    val verifyEmail = remember { mutableStateOf("") }
    val verifyCode = remember { mutableStateOf("") }
    val forgotEmail = remember { mutableStateOf("") }
    val forgotToken = remember { mutableStateOf("") }
    val authMessage = activity.authMessage

    // Read once per composition of the host, so finishing the welcome does not rebuild the graph.
    val start = remember {
        when {
            !hasSeenWelcome(context) -> "welcome"
            registered.value -> "home"
            else -> "auth"
        }
    }

    LaunchedEffect(Unit) { migrateLegacyBackendAndBumpEpoch(context, sessionEpoch) }
    LaunchedEffect(sessionEpoch.value) {
        // Epoch 0 is before the migration above has looked at the stored session.
        if (sessionEpoch.value == 0) return@LaunchedEffect
        val signedIn = runCatching { loadSupabaseSession(context) != null }.getOrDefault(false)
        applySessionRegistration(context, signedIn, signedIn && sessionEmailVerified(context), registered)
    }
    LaunchedEffect(registered.value) { checkDeviceGate(registered, deviceGate, context) }
    LaunchedEffect(registered.value) { sessionCheckLoop(lifecycleOwner, context, registered) }
    LaunchedEffect(navController) { activity.attachNavController(navController) }
    LaunchedEffect(activity.deeplinkTick.intValue) {
        applyPendingDeeplinks(activity, verifyEmail, verifyCode, forgotEmail, forgotToken)
    }
    // The gates: each change of the session or the device limit moves to the side it allows.
    LaunchedEffect(registered.value, deviceGate.value) {
        val current = navController.currentDestination?.route ?: return@LaunchedEffect
        if (current == "welcome") return@LaunchedEffect
        val target = when {
            !registered.value -> if (current in AUTH_ROUTES) null else "auth"
            deviceGate.value != null -> if (current == "device_gate") null else "device_gate"
            current in AUTH_ROUTES || current == "device_gate" -> "home"
            else -> null
        }
        if (target != null) {
            navController.navigate(target) { popUpTo(navController.graph.id) { inclusive = true } }
        }
    }

    val onRegistered = { sessionEpoch.value = sessionEpoch.value + 1 }
    // Each navigation re-checks premium and sets FLAG_SECURE on the vault alone.
    val premiumTick = remember { mutableStateOf(0L) }
    LaunchedEffect(navController) { trackDestinations(navController, activity, premiumTick) }
    val isPremium = rememberPremiumState(premiumTick)
    NavHost(navController = navController, startDestination = start) {
        composable("welcome") {
            WelcomeScreen(onFinished = {
                setWelcomeSeen(context, true)
                // The welcome leaves the back stack, so Back from the app does not return to it.
                navController.navigate(if (registered.value) "home" else "auth") {
                    popUpTo("welcome") { inclusive = true }
                }
            })
        }
        composable("auth") {
            AuthScreen(
                onRegistered = onRegistered,
                // Called when the backend answers, maybe off the main thread: navigation is main-only.
                onNeedVerify = { email ->
                    activity.runOnUiThread {
                        verifyEmail.value = email
                        verifyCode.value = ""
                        navController.navigate("verify")
                    }
                },
                onForgotPassword = { email ->
                    forgotEmail.value = email
                    forgotToken.value = ""
                    navController.navigate("forgot_password")
                },
                message = authMessage,
            )
        }
        composable("verify") {
            // A link that arrives while the screen is open brings a new code: start it afresh.
            key(verifyEmail.value, verifyCode.value) {
                VerifyAccountScreen(
                    email = verifyEmail.value,
                    presetCode = verifyCode.value.ifBlank { null },
                    onBackToSignIn = { navController.navigate("auth") { popUpTo("auth") { inclusive = true } } },
                    onVerified = onRegistered,
                )
            }
        }
        composable("forgot_password") {
            key(forgotEmail.value, forgotToken.value) {
                ForgotPasswordScreen(
                    presetEmail = forgotEmail.value,
                    presetCode = forgotToken.value,
                    onBack = { navController.navigate("auth") { popUpTo("auth") { inclusive = true } } },
                    onDone = { note ->
                        activity.runOnUiThread {
                            authMessage.value = note
                            navController.navigate("auth") { popUpTo("auth") { inclusive = true } }
                        }
                    },
                )
            }
        }
        composable("device_gate") {
            deviceGate.value?.let { registration ->
                DeviceGateScreen(
                    registration = registration,
                    onRetry = { scope.launch { checkDeviceGate(registered, deviceGate, context) } },
                    onSignOut = activity::signOut,
                )
            }
        }
        composable("devices") {
            DevicesScreen(
                onBackClick = { navController.popBackStack() },
                onUpgradeClick = { navController.navigate("upgrade") },
            )
        }
        composable("home") {
            HomeScreen(
                onOpenScan = { navController.navigate("scan") },
                onOpenVault = { navController.navigate("vault") },
                onOpenAuthenticator = { navController.navigate("authenticator") },
                // The scam check is premium, as its card in All features is: a free account gets the paywall.
                onOpenScamPhishing = {
                    if (isPremium.value) navController.navigate("scam_phishing") else navController.showPaywall(isPremium)
                },
                onOpenFeatures = { navController.navigate("features") { launchSingleTop = true } },
                onOpenSettings = { navController.navigate("settings") { launchSingleTop = true } },
            )
        }
        composable("vault") {
            VaultScreen(
                onBack = { navController.popBackStack() },
                onOpenUpgrade = { navController.navigate("upgrade") },
                vaultTick = vaultTick.value,
            )
        }
        composable("authenticator") {
            AuthenticatorScreen(onBack = { navController.popBackStack() })
        }
        composable("scan") {
            ScanScreen(onBack = { navController.popBackStack() })
        }
        composable("features") {
            AllFeaturesScreen(
                autoFocusSearch = false,
                onBackToHome = { navController.popBackStack("home", inclusive = false) },
                onOpenAuthenticator = { navController.navigate("authenticator") },
                onOpenScan = { navController.navigate("scan") },
                onOpenVault = { navController.navigate("vault") },
                onOpenSettings = { navController.navigateIfPresent("settings") },
                onOpenPrivacyAi = { navController.navigate("privacy_ai") },
                onOpenScamPhishing = { navController.navigate("scam_phishing") },
                onNotificationsClick = { navController.navigate("notifications") },
                onWhatsNewClick = { navController.navigate("whats_new") },
                isPremium = isPremium.value,
                onShowPaywall = openPaywall(navController, isPremium),
            )
        }
        composable("scam_phishing") {
            ScamPhishingScreen(
                // Pops this screen only: the footer calls onBack after onNavigate, when this
                // screen has already left the stack, and a bare popBackStack would then empty it.
                onBack = { navController.popBackStack("scam_phishing", inclusive = true) },
                // The footer's other routes do nothing here.
                onNavigate = { route ->
                    when (route) {
                        "home" -> navController.popBackStack("home", inclusive = false)
                        "features" -> navController.navigate("features") { popUpTo("features") { inclusive = true } }
                    }
                },
                onOpenPrivacyAiSettings = { navController.navigate("privacy_ai?setup=true") },
            )
        }
        // The scam check's settings button opens the screen with its AI setup shown.
        composable("privacy_ai?setup={setup}", listOf(navArgument("setup") { type = NavType.BoolType; defaultValue = false })) {
            PrivacyAiScreen(onBack = { navController.popBackStack() }, openSetup = it.arguments?.getBoolean("setup") == true)
        }
        composable("upgrade") {
            UpgradeScreen(onBack = { navController.popBackStack() })
        }
        composable("manage_plan") {
            // A paid account's plan page: its credits, their top-up and history.
            GlassPage(
                title = stringResource(R.string.manage_plan_title),
                subtitle = stringResource(R.string.manage_plan_summary_subtitle),
                onBack = { navController.popBackStack() },
            ) { CreditsPanel() }
        }
        composable("settings") {
            SettingsScreen(
                onNavigate = { route ->
                    // Home is the bottom of the stack: its tab goes back to it, as elsewhere.
                    if (route == "home") navController.popBackStack("home", inclusive = false)
                    else navController.navigateIfPresent(route)
                },
                // The profile card's button reads "Manage plan" for a paid account, "Upgrade" otherwise.
                onUpgradeClick = { navController.navigate(if (isPremium.value) "manage_plan" else "upgrade") { launchSingleTop = true } },
                onOpenDevices = { navController.navigate("devices") },
                onSignOut = activity::signOut,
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
private fun rememberPremiumState(premiumTick: State<Long>): State<Boolean> {
    val context = LocalContext.current
    val isPremium = remember { mutableStateOf(isPremiumActive(context)) }
    val premiumVersion = premiumStateVersion.collectAsState().value
    LaunchedEffect(premiumVersion, premiumTick.value) { isPremium.value = isPremiumActive(context) }
    return isPremium
}

/**
 * Navigates to [route] when the graph has it; a route the graph lacks is left alone instead of
 * crashing the navigation.
 */
private fun NavHostController.navigateIfPresent(route: String) {
    if (graph.findNode(route) != null) navigate(route) { launchSingleTop = true }
}
