/*
 * Renders an upgrade screen with a back button, a hero card with a premium-active badge, three
 * selectable plan cards, a pay button, a message line, and a bottom sheet offering Google Play or
 * Stripe checkout for the chosen plan. UpgradeScreen owns all the state: the chosen plan, sheet
 * visibility and message text survive recreation, while the premium flag is re-read from
 * isPremiumActive. A PlayBillingManager and a StripePaymentManager each report PurchaseState
 * changes through a listener that writes into that state, which recomposes the screen. PlanCard
 * and PayMethodRow only draw and forward clicks. A plan must be chosen before the pay button opens
 * the sheet.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity
import android.util.Log
import androidx.activity.ComponentActivity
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
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.billing.PlayBillingManager
import com.veldevan.privacypro.data.billing.PurchaseState
import com.veldevan.privacypro.data.billing.StripePaymentManager
import com.veldevan.privacypro.data.premium.isPremiumActive
import kotlinx.coroutines.launch

/**
 * Screen entry point. The opt-in covers the experimental Material 3 bottom sheet APIs used below.
 * onBack is only wired to the header's back box; nothing here calls it after a purchase.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpgradeScreen(
        modifier: Modifier = Modifier,
        onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Both casts yield null when the composition is hosted by a non-activity context. The plain
    // Activity goes to the Play purchase helper; the ComponentActivity keys the Stripe manager and
    // gates the Stripe button.
    val activity = context as? Activity
    val activityCompose = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // at a half-open state first.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // These three holders use rememberSaveable, so the chosen plan, the open sheet and the last
    // message survive rotation. Null for the plan means nothing is chosen, and the pay button
    // stays inert.
    val selectedPlan = rememberSaveable { mutableStateOf<UpgradePlan?>(null) }
    val showSheet = rememberSaveable { mutableStateOf(false) }
    val messageText = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable. After recreation the flag is computed again from
    // isPremiumActive rather than restored.
    val premiumActive = remember { mutableStateOf(isPremiumActive(context)) }

    // Keep the in-screen "Premium active" badge in sync while this screen is open
    // (e.g. if premium is granted while the user is on the upgrade page).
    val premiumVersion = com.veldevan.privacypro.data.premium.premiumStateVersion.collectAsState().value
    // Keyed on the collected version, so the block runs once on entry and again each time the
    // version changes. It only ever raises the flag to true; it never clears it while the screen
    // is open.
    androidx.compose.runtime.LaunchedEffect(premiumVersion) {
        if (isPremiumActive(context)) premiumActive.value = true
    }

    // Created once per composition and never rebuilt. The listener routes Error and Message text
    // to the message line, turns on the badge with a fixed localized message on PremiumGranted,
    // and ignores CreditsGranted and Idle.
    val billing = remember {
        PlayBillingManager(context.applicationContext, scope).also { mgr ->
            mgr.setStateListener { state ->
                when (state) {
                    is PurchaseState.Error -> messageText.value = state.message
                    is PurchaseState.Message -> messageText.value = state.message
                    is PurchaseState.PremiumGranted -> {
                        // Setting the flag here makes the badge appear at once, without waiting
                        // for the version effect above to run.
                        premiumActive.value = true
                        messageText.value = context.getString(R.string.upgrade_premium_activated)
                    }
                    is PurchaseState.CreditsGranted -> Unit
                    PurchaseState.Idle -> Unit
                }
            }
        }
    }

    // Keyed on activityCompose, so a new context builds a new manager, and the DisposableEffect
    // below disposes the old one. The PaymentSheet comes from the holder on MainActivity; this
    // block only attaches to it.
    val stripe = remember(activityCompose) {
        val appCtx = context.applicationContext
        val mainActivity = context as? com.veldevan.privacypro.MainActivity
        val holder = mainActivity?.stripePaymentSheet
        // Only used for the log line; the branches below read holder.sheet again themselves.
        val activityReady = holder?.sheet != null
        Log.i("PrivacyPro-Stripe-UI", "holder.sheet=$activityReady, holder.error=${holder?.error}")
        // Its listener does the same mapping of PurchaseState to screen state as the Play billing
        // listener above.
        StripePaymentManager(appCtx, scope).also { mgr ->
            mgr.setStateListener { state ->
                when (state) {
                    is PurchaseState.Error -> messageText.value = state.message
                    is PurchaseState.Message -> messageText.value = state.message
                    is PurchaseState.PremiumGranted -> {
                        premiumActive.value = true
                        messageText.value = context.getString(R.string.upgrade_premium_activated)
                    }
                    is PurchaseState.CreditsGranted -> Unit
                    PurchaseState.Idle -> Unit
                }
            }
            // Picks one outcome from what the holder provides. A ready sheet gets registered;
            // otherwise the manager stores an attach error describing why, and that text is its
            // only record of the cause.
            if (holder != null) {
                val preSheet = holder.sheet
                val holderRef = holder.holderRef
                if (preSheet != null && mainActivity != null) {
                    // The holder's handler is pointed at this manager's resultHandler before the
                    // sheet is registered with it, so the sheet and the handler both belong to the
                    // same manager.
                    holderRef?.setHandler(mgr.resultHandler())
                    mgr.registerSheet(preSheet, mainActivity)
                    Log.i("PrivacyPro-Stripe-UI", "Registered pre-created PaymentSheet.")
                } else if (holder.error != null) {
                    mgr.setAttachError(holder.error)
                    Log.w("PrivacyPro-Stripe-UI", "Holder has error: ${holder.error}")
                } else if (preSheet == null) {
                    mgr.setAttachError("PaymentSheet not pre-created (MainActivity.onCreate failed or didn't run).")
                } else {
                    mgr.setAttachError("Context is not a MainActivity/ComponentActivity.")
                }
            } else {
                // Covers any context that is not MainActivity, including a ComponentActivity of
                // another class, since no holder can be read from it.
                mgr.setAttachError("Context is not a MainActivity; cannot retrieve PaymentSheet holder.")
            }
        }
    }

    // Uses the same key as the remember above. When either the key changes or the screen leaves
    // composition, the manager in use at that time is disposed.
    DisposableEffect(stripe, activityCompose) {
        onDispose {
            stripe.dispose()
        }
    }

    // Best-effort: restore existing Play purchases so UI shows premium active.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs once per entry to the screen. The flag is read after restorePurchases returns, and
        // unlike the version effect this assignment can also set it back to false.
        billing.restorePurchases()
        premiumActive.value = isPremiumActive(context)
    }

    LiquidGlassBackground(modifier = modifier) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Bottom padding is the navigation bar inset plus 18dp; with a 48dp bar, for example,
            // the column gets 66dp of padding below its content.
            val bottomPad = androidx.compose.foundation.layout.WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 18.dp
            val scroll = rememberScrollState()

            // Status bar insets are applied after verticalScroll, so the padding is inside the
            // scrolled content and the header can scroll away with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.statusBars)
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    .padding(bottom = bottomPad),
            ) {
                // The header row holds a back box, the title and a spacer for balance.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The whole 38dp rounded box is the touch target, not just the 18dp icon.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.86f),
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = stringResource(R.string.screen_upgrade_pro),
                        modifier = Modifier.weight(1f),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // 48dp matches the 38dp back box plus its 10dp spacer, so the weighted title
                    // is centred across the full row width.
                    Spacer(Modifier.size(48.dp))
                }

                Spacer(Modifier.height(10.dp))

                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.upgrade_hero_title),
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = stringResource(R.string.upgrade_hero_subtitle),
                            color = Color.White.copy(alpha = 0.62f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                        // The badge and its spacer are only composed while the flag is true;
                        // nothing is reserved for them otherwise.
                        if (premiumActive.value) {
                            Spacer(Modifier.height(10.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(Color(0xFF49FF88).copy(alpha = 0.10f))
                                    .border(1.dp, Color(0xFF49FF88).copy(alpha = 0.22f), RoundedCornerShape(999.dp))
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = stringResource(R.string.upgrade_badge_active),
                                    color = Color(0xFF49FF88).copy(alpha = 0.92f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Labels are resolved here in composable scope and then passed to PlanCard as
                // plain strings.
                val monthlyBadge = stringResource(R.string.upgrade_badge_monthly_50_off)
                val yearlyBadge = stringResource(R.string.upgrade_badge_yearly_50_off)
                val lifetimeBadge = stringResource(R.string.upgrade_badge_lifetime_limited)
                val payNow = stringResource(R.string.upgrade_cta_pay_now)
                val selectPlanLabel = stringResource(R.string.upgrade_cta_select_plan)

                // Read once, so the three cards and the pay button all use the same snapshot of
                // the selection. Tapping a card replaces the selection; tapping the same card
                // again keeps it selected.
                val selected = selectedPlan.value
                PlanCard(
                    plan = UpgradePlan.Monthly,
                    selected = selected == UpgradePlan.Monthly,
                    modifier = Modifier.fillMaxWidth(),
                    badge = monthlyBadge,
                    onClick = { selectedPlan.value = UpgradePlan.Monthly },
                )
                Spacer(Modifier.height(12.dp))
                PlanCard(
                    plan = UpgradePlan.Yearly,
                    selected = selected == UpgradePlan.Yearly,
                    modifier = Modifier.fillMaxWidth(),
                    badge = yearlyBadge,
                    onClick = { selectedPlan.value = UpgradePlan.Yearly },
                )
                Spacer(Modifier.height(12.dp))
                // Only the Lifetime card overrides the badge tint; the other two use PlanCard's
                // default.
                PlanCard(
                    plan = UpgradePlan.Lifetime,
                    selected = selected == UpgradePlan.Lifetime,
                    modifier = Modifier.fillMaxWidth(),
                    badge = lifetimeBadge,
                    badgeTint = Color(0xFFFFA633),
                    onClick = { selectedPlan.value = UpgradePlan.Lifetime },
                )

                Spacer(Modifier.height(14.dp))

                // With no plan chosen the button gets a muted fill and no clickable modifier, so
                // taps do nothing. Once a plan is chosen it opens the payment sheet.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (selected != null) Color(0xFF49FF88) else Color.White.copy(alpha = 0.10f))
                        .then(
                            if (selected != null) Modifier.clickable { showSheet.value = true } else Modifier
                        )
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (selected != null) payNow else selectPlanLabel,
                        color = if (selected != null) Color(0xFF00180A) else Color.White.copy(alpha = 0.58f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(Modifier.height(10.dp))

                // A null message becomes an empty string, so the Text stays composed even before
                // any billing event arrives.
                Text(
                    text = messageText.value ?: "",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Both conditions are needed: the sheet shows only while the flag is set and a plan
            // exists. Dismissing just clears the flag and leaves the plan chosen.
            if (showSheet.value && selectedPlan.value != null) {
                androidx.compose.material3.ModalBottomSheet(
                    onDismissRequest = { showSheet.value = false },
                    sheetState = sheetState,
                    containerColor = Color(0xFF0B0F12).copy(alpha = 0.98f),
                    tonalElevation = 0.dp,
                ) {
                    // The guard above ensures the plan is non-null when this content composes.
                    val plan = selectedPlan.value!!
                    val name = when (plan) {
                        UpgradePlan.Monthly -> stringResource(R.string.upgrade_plan_monthly)
                        UpgradePlan.Yearly -> stringResource(R.string.upgrade_plan_yearly)
                        UpgradePlan.Lifetime -> stringResource(R.string.upgrade_plan_lifetime)
                    }
                    val sale = when (plan) {
                        UpgradePlan.Monthly -> stringResource(R.string.upgrade_price_monthly_sale)
                        UpgradePlan.Yearly -> stringResource(R.string.upgrade_price_yearly_sale)
                        UpgradePlan.Lifetime -> stringResource(R.string.upgrade_price_lifetime_sale)
                    }
                    val payMethodHeader = stringResource(R.string.upgrade_method_header)
                    val selectedPlanPrefix = stringResource(R.string.upgrade_selected_plan_prefix)
                    // These use context.getString instead of stringResource because they are read
                    // inside click lambdas and coroutines, where composable calls are not allowed.
                    val billingContextError = context.getString(R.string.upgrade_err_billing_context)
                    val stripeContextError = context.getString(R.string.upgrade_err_stripe_context)

                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp)) {
                        Text(
                            text = payMethodHeader,
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Builds the summary line as prefix, plan name and sale price, joined by
                        // single spaces.
                        Text(
                            text = "$selectedPlanPrefix $name $sale",
                            color = Color.White.copy(alpha = 0.62f),
                            fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(12.dp))

                        PayMethodRow(
                            method = PayMethod.GooglePlay,
                            onClick = {
                                // One store product per plan (pro_monthly, pro_yearly,
                                // pro_lifetime), the model PlayBillingManager buys and restores.
                                scope.launch {
                                    // The helper gets the plain Activity, which may be null, the
                                    // localized error for that case, and the message and sheet
                                    // holders.
                                    startPlayBillingPurchase(activity, billingContextError, plan, billing, messageText, showSheet)
                                }
                            },
                        )

                        Spacer(Modifier.height(10.dp))

                        PayMethodRow(
                            method = PayMethod.Stripe,
                            onClick = {
                                scope.launch {
                                    val ac = activityCompose
                                    // Without a ComponentActivity the message is set and the sheet
                                    // stays open, so the user can still pick Google Play instead.
                                    if (ac == null) {
                                        messageText.value = stripeContextError
                                        return@launch
                                    }
                                    // The sheet is closed before checkout starts. Each plan maps
                                    // one to one onto a StripePrices key; for example, Yearly
                                    // starts a checkout with StripePrices.Key.YEARLY.
                                    showSheet.value = false
                                    val priceKey = when (plan) {
                                        UpgradePlan.Monthly -> StripePrices.Key.MONTHLY
                                        UpgradePlan.Yearly  -> StripePrices.Key.YEARLY
                                        UpgradePlan.Lifetime -> StripePrices.Key.LIFETIME
                                    }
                                    stripe.startCheckout(priceKey)
                                }
                            },
                        )

                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Stateless card for one plan. It draws a selection check, an optional ribbon, the title, the
 * subtitle, a struck-through original price and a sale price. Clicks are only forwarded.
 */
@Composable
private fun PlanCard(
    plan: UpgradePlan,
    selected: Boolean,
    modifier: Modifier = Modifier,
    badge: String? = null,
    badgeTint: Color = Color(0xFF49FF88),
    onClick: () -> Unit,
) {
    // The 26dp radius matches the ribbon's rounded top-start corner, so the ribbon follows the
    // card's own corner.
    val shape = RoundedCornerShape(26.dp)
    val accent = Color(0xFF49FF88)
    val selectedTint = accent.copy(alpha = 0.98f)
    // Selection changes the outline colour and width (1.8dp versus 1dp) and the fill alpha.
    val tint = if (selected) selectedTint else Color.White.copy(alpha = 0.14f)
    val border = if (selected) 1.8.dp else 1.0.dp
    val borderCol = (if (selected) accent else Color.White).copy(alpha = if (selected) 0.18f else 0.06f)
    val onAccent = Color(0xFF00180A)

    val title = when (plan) {
        UpgradePlan.Monthly -> stringResource(R.string.upgrade_plan_monthly)
        UpgradePlan.Yearly -> stringResource(R.string.upgrade_plan_yearly)
        UpgradePlan.Lifetime -> stringResource(R.string.upgrade_plan_lifetime)
    }
    val sub = when (plan) {
        UpgradePlan.Monthly -> stringResource(R.string.upgrade_plan_monthly_sub)
        UpgradePlan.Yearly -> stringResource(R.string.upgrade_plan_yearly_sub)
        UpgradePlan.Lifetime -> stringResource(R.string.upgrade_plan_lifetime_sub)
    }

    // BoxWithConstraints exposes maxWidth so the ribbon can be sized from the card's width.
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .clickable(onClick = onClick)
    ) {
        // The background layer paints the fill with borderCol and draws the outline in tint, both
        // inside the card shape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(borderCol)
                .border(border, tint, shape)
        )

        // The check mark sits 10dp in from the top-end corner and is 22dp wide, so it occupies the
        // last 32dp; the content column's 40dp end padding keeps text clear of it.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 10.dp, top = 10.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(accent)
                    .border(1.dp, Color(0xFF39D96D), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = Color(0xFF00180A),
                    modifier = Modifier.size(13.dp),
                )
            }
        }

        // Top-left badge ribbon, sized relative to the card width.
        if (badge != null) {
            // Only the top-start and bottom-end corners are rounded, which gives the tab-like
            // ribbon shape.
            val badgeShape = RoundedCornerShape(topStart = 26.dp, topEnd = 0.dp, bottomEnd = 26.dp, bottomStart = 0.dp)
            // The ribbon is 38 percent of the card width; a 360dp card, for example, gets a
            // 136.8dp ribbon. It is also clipped to the card shape so it cannot draw past the
            // rounded corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .width(maxWidth * 0.38f)
                    .height(22.dp)
                    .clip(shape)
                    .background(Color.Transparent),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(badgeShape)
                        .background(badgeTint)
                )
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 14.dp, end = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        tint = onAccent.copy(alpha = 0.85f),
                        modifier = Modifier.size(10.dp),
                    )
                    Spacer(Modifier.size(4.dp))
                    Text(
                        text = badge.uppercase(),
                        color = onAccent,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.7.sp,
                    )
                }
            }
        }

        // The top padding grows from 16dp to 32dp when there is a ribbon: the 22dp ribbon plus a
        // 10dp gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 40.dp, top = if (badge != null) 32.dp else 16.dp, bottom = 16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = if (selected) 0.26f else 0.10f))
                        .border(1.dp, accent.copy(alpha = if (selected) 0.85f else 0.28f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Bolt,
                        contentDescription = null,
                        tint = accent.copy(alpha = if (selected) 1f else 0.92f),
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.size(12.dp))
                // The weighted column takes the space left between the icon and the prices. Title
                // and subtitle are capped at one and two lines, with an ellipsis, so long strings
                // cannot push the prices off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = Color.White.copy(alpha = if (selected) 1f else 0.92f),
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = sub,
                        color = Color.White.copy(alpha = if (selected) 0.72f else 0.60f),
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.size(10.dp))

                Column(
                    horizontalAlignment = Alignment.End,
                ) {
                    // Original and sale prices are separate string resources per plan. Only the
                    // sale string is reused in the sheet summary.
                    val original = when (plan) {
                        UpgradePlan.Monthly -> stringResource(R.string.upgrade_price_monthly_original)
                        UpgradePlan.Yearly -> stringResource(R.string.upgrade_price_yearly_original)
                        UpgradePlan.Lifetime -> stringResource(R.string.upgrade_price_lifetime_original)
                    }
                    Text(
                        text = original,
                        color = Color.White.copy(alpha = 0.38f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = TextDecoration.LineThrough,
                    )
                    val sale = when (plan) {
                        UpgradePlan.Monthly -> stringResource(R.string.upgrade_price_monthly_sale)
                        UpgradePlan.Yearly -> stringResource(R.string.upgrade_price_yearly_sale)
                        UpgradePlan.Lifetime -> stringResource(R.string.upgrade_price_lifetime_sale)
                    }
                    Text(
                        text = sale,
                        color = accent.copy(alpha = if (selected) 1f else 0.95f),
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * One tappable payment option row, showing an icon and label chosen by method and a trailing
 * action_select label. The whole padded box is the touch target.
 */
@Composable
fun PayMethodRow(method: PayMethod, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    val icon = when (method) {
        PayMethod.GooglePlay -> Icons.Rounded.Payments
        PayMethod.Stripe -> Icons.Rounded.CreditCard
    }
    val label = when (method) {
        PayMethod.GooglePlay -> stringResource(R.string.upgrade_method_google_play)
        PayMethod.Stripe -> stringResource(R.string.upgrade_method_stripe)
    }

    // The same action_select label is shown for every method; it is not tied to the method.
    val allManager = stringResource(R.string.action_select)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = Color(0xFF49FF88).copy(alpha = 0.90f),
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.size(10.dp))
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.90f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = allManager,
                color = Color(0xFF49FF88).copy(alpha = 0.92f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
