/*
 * Shows the account's AI credit balance and grant history, and sells credit packs through two
 * payment paths. CreditsPanel reads the balance, history and plan quota, opens CreditsTopUpSheet,
 * and reads them again when its refresh counter is bumped. The sheet builds the Play billing
 * manager and the Stripe manager once and routes both through a single state listener. It adds a
 * pack only when that listener receives CreditsGranted, after which onPurchased bumps the panel's
 * counter. CreditsHistory turns grants into TxItem rows, and packTitle and packPrice map each pack
 * key to its display strings.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCard
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.MainActivity
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.billing.CreditPackKey
import com.veldevan.privacypro.data.billing.PlayBillingManager
import com.veldevan.privacypro.data.billing.PurchaseState
import com.veldevan.privacypro.data.billing.StripePaymentManager
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.credits.CreditGrant
import com.veldevan.privacypro.data.credits.CreditPack
import com.veldevan.privacypro.data.credits.CreditsRepository
import com.veldevan.privacypro.data.premium.getEffectivePlanTier
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * The Privacy AI credits of the account, for the plan screen in Settings: the balance, what the
 * plan includes, a button to the top-up sheet, and every grant so far.
 */
@Composable
fun CreditsPanel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Bumped after a purchase so the balance and the history are read again.
    val refresh = remember { mutableIntStateOf(0) }
    // Keyed on the refresh counter, so the repository is read again only after a purchase, not on
    // every recomposition.
    val balance = remember(refresh.intValue) { CreditsRepository.getCreditBalance(context) }
    val history = remember(refresh.intValue) { CreditsRepository.grantLog(context) }
    val showSheet = remember { mutableStateOf(false) }
    // Not remembered, so the quota line follows the effective plan tier each time the panel
    // recomposes.
    val quota = when (getEffectivePlanTier(context)) {
        UpgradePlanKey.Free -> R.string.credits_quota_none
        UpgradePlanKey.Monthly -> R.string.credits_quota_monthly
        UpgradePlanKey.Yearly -> R.string.credits_quota_yearly
        UpgradePlanKey.Lifetime -> R.string.credits_quota_lifetime
    }

    GlassSurface(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.manage_plan_credits_title),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.manage_plan_credits_balance_fmt, balance),
                color = Color(0xFF49FF88),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(text = stringResource(quota), color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
            Text(
                text = stringResource(R.string.manage_plan_credits_note),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The whole box, at least 46dp high, is the button; tapping it only shows the sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF49FF88))
                    .clickable { showSheet.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.manage_plan_top_up_credits),
                    color = Color(0xFF00180A),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The history appears only once there is a grant. The 320dp cap gives its lazy list a
            // bounded height inside this column.
            if (history.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                CreditsHistory(history = history, modifier = Modifier.heightIn(max = 320.dp))
            }
        }
    }

    // The sheet exists only while the flag is set. Dismissing clears the flag, which removes the
    // sheet and runs its dispose effects. A purchase bumps the refresh counter, so the balance and
    // history above are read again.
    if (showSheet.value) {
        CreditsTopUpSheet(
            onDismiss = { showSheet.value = false },
            onPurchased = { refresh.intValue++ },
        )
    }
}

/**
 * The grant log as transaction rows, newest first. Its height must be bounded by the caller
 * when it sits in a scrolling column.
 */
@Composable
fun CreditsHistory(history: List<CreditGrant>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered so one formatter serves every row; it uses the device locale with a medium date
    // and a short time.
    val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    // A grant source is matched to a pack key by enum name first, then to a plan name, and
    // otherwise shown raw. Source Credits50 gives the medium pack title and the AddCard icon,
    // Monthly gives the monthly quota text and the Bolt icon, and any other value is displayed as
    // it is.
    val items = history.map { grant ->
        val pack = CreditPackKey.entries.firstOrNull { it.name == grant.source }
        val title = if (pack != null) {
            context.getString(packTitle(pack))
        } else {
            when (grant.source) {
                UpgradePlanKey.Monthly.name -> context.getString(R.string.credits_quota_monthly)
                UpgradePlanKey.Yearly.name -> context.getString(R.string.credits_quota_yearly)
                UpgradePlanKey.Lifetime.name -> context.getString(R.string.credits_quota_lifetime)
                else -> grant.source
            }
        }
        // Each grant is shown as a credit with a plus sign, dated from its atMs timestamp.
        TxItem(
            title = title,
            subtitle = dateFormat.format(Date(grant.atMs)),
            amount = "+${grant.amount}",
            icon = {
                Icon(
                    imageVector = if (pack != null) Icons.Rounded.AddCard else Icons.Rounded.Bolt,
                    contentDescription = null,
                    tint = Color(0xFF49FF88),
                    modifier = Modifier.size(18.dp),
                )
            },
        )
    }
    // Rows are drawn by index through the TransactionItemContent built from the list, one lazy
    // item per grant.
    val content = TransactionItemContent(items)
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        items(items.size) { index -> with(content) { invoke(index) } }
    }
}

/**
 * The credit packs and the two ways to pay for one. Nothing is added until the store (Google
 * Play) or the backend (Stripe) confirms the payment; then [onPurchased] runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreditsTopUpSheet(onDismiss: () -> Unit, onPurchased: () -> Unit) {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity; both pay buttons then show an error
    // message instead of starting a purchase.
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    val selected = remember { mutableStateOf<CreditPack?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    // Both managers report through the same listener: a confirmed pack is added to the balance.
    val onState: (PurchaseState) -> Unit = { state ->
        when (state) {
            is PurchaseState.Error -> message.value = state.message
            is PurchaseState.Message -> message.value = state.message
            is PurchaseState.CreditsGranted -> scope.launch {
                // Only a confirmed pack reaches this point. purchaseCreditPack adds it and reports
                // the pack and the new balance; these become the message before the panel is told
                // to refresh.
                purchaseCreditPack(context, CreditPack.of(state.pack)) { pack, balance ->
                    message.value = context.getString(R.string.credits_topup_success_added_fmt, pack.credits, balance)
                    onPurchased()
                }
            }
            is PurchaseState.PremiumGranted -> Unit
            // Idle, like PremiumGranted above, leaves the message as it is.
            PurchaseState.Idle -> Unit
        }
    }
    // Created once per sheet with the application context and this composition's scope. The
    // listener is attached at creation, before any purchase can report.
    val billing = remember { PlayBillingManager(context.applicationContext, scope).also { it.setStateListener(onState) } }
    val stripe = remember {
        StripePaymentManager(context.applicationContext, scope).also { mgr ->
            mgr.setStateListener(onState)
            // The payment sheet must come from MainActivity's holder; any other host, or a holder
            // without a sheet, takes the else branch.
            val main = context as? MainActivity
            val holder = main?.stripePaymentSheet
            val sheet = holder?.sheet
            if (main != null && sheet != null) {
                // The holder's result is routed to this manager. With no holderRef this step is
                // skipped, but the sheet is still registered.
                holder.holderRef?.setHandler(mgr.resultHandler())
                mgr.registerSheet(sheet, main)
            } else {
                // The holder's own error wins over the generic context message when both exist.
                mgr.setAttachError(holder?.error ?: context.getString(R.string.upgrade_err_stripe_context))
            }
        }
    }
    // Keyed on the manager, so the result from StripeDetachResult runs when the sheet leaves
    // composition.
    DisposableEffect(stripe) { StripeDetachResult(stripe) }
    // A pack bought earlier whose confirmation never arrived is added now.
    LaunchedEffect(Unit) { billing.resumePendingCreditPurchases() }

    // skipPartiallyExpanded opens the sheet fully in one step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF0B0F12).copy(alpha = 0.98f),
        tonalElevation = 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp)) {
            Text(
                text = stringResource(R.string.credits_topup_sheet_header),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.credits_topup_sheet_subtitle),
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.credits_topup_packs_header),
                color = Color.White.copy(alpha = 0.80f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            // Per-credit saving is measured against the smallest pack.
            val base = CreditPack.ALL.first()
            // For each pack the saving is 100 minus its per-credit price as a percentage of the
            // base's, using integer division. With a base of 10 credits for 200 cents and a pack
            // of 50 for 800, 800*10*100 / (200*50) = 80, so the saving is 20. The division
            // truncates, so a ratio of 80.4 still gives a saving of 20.
            CreditPack.ALL.forEach { pack ->
                val saving = 100 - (pack.priceCents * base.credits * 100) / (base.priceCents * pack.credits)
                // The base pack and any pack with no positive saving get null, which hides the
                // saving line.
                CreditPackRow(
                    pack = pack,
                    saving = if (pack != base && saving > 0) saving else null,
                    selected = selected.value == pack,
                    onClick = { selected.value = pack },
                )
                Spacer(Modifier.height(8.dp))
            }

            // Pay buttons appear only once a pack is chosen; this local captures that pack for the
            // click handlers.
            val pack = selected.value
            if (pack != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.credits_selected_pack_prefix) + " " +
                        stringResource(packTitle(pack.key)) + " " + stringResource(packPrice(pack.key)),
                    color = Color.White.copy(alpha = 0.62f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                PayMethodRow(
                    method = PayMethod.GooglePlay,
                    onClick = {
                        scope.launch {
                            // The activity check runs at click time inside the coroutine. The
                            // outcome of a started purchase comes back through onState, not from
                            // this call.
                            if (activity == null) {
                                message.value = context.getString(R.string.upgrade_err_billing_context)
                            } else {
                                startPlayCreditPurchase(billing, activity, pack)
                            }
                        }
                    },
                )
                Spacer(Modifier.height(8.dp))
                PayMethodRow(
                    method = PayMethod.Stripe,
                    onClick = {
                        scope.launch {
                            if (activity == null) {
                                message.value = context.getString(R.string.upgrade_err_stripe_context)
                            } else {
                                startStripeCreditPurchase(stripe, activity, pack)
                            }
                        }
                    },
                )
            }
            Spacer(Modifier.height(10.dp))
            // An empty string when there is no message keeps the line in the layout.
            Text(
                text = message.value ?: "",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** One pack of the top-up sheet: its credits, its price and, for the bigger packs, the saving. */
@Composable
private fun CreditPackRow(pack: CreditPack, saving: Int?, selected: Boolean, onClick: () -> Unit) {
    // One shape is reused for the clip and the border, so the border follows the rounded corners.
    val shape = RoundedCornerShape(18.dp)
    val accent = Color(0xFF49FF88)
    // Selection raises the fill from 5% to 10% white and thickens the border to 1.6dp in the
    // accent colour; the border is at 30% alpha either way.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = if (selected) 0.10f else 0.05f))
            .border(if (selected) 1.6.dp else 1.dp, (if (selected) accent else Color.White).copy(alpha = 0.3f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(packTitle(pack.key)),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The saving line is drawn only when the sheet passed a value.
            if (saving != null) {
                Text(
                    text = stringResource(R.string.credits_topup_savings_per_credit_fmt, saving),
                    color = accent.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                )
            }
        }
        Text(
            text = stringResource(packPrice(pack.key)),
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A transaction line: icon, title over subtitle, and the amount at the end. */
@Composable
internal fun TransactionRow(item: TxItem, modifier: Modifier = Modifier) {
    // The icon slot is whatever composable the item carries. The middle column takes all spare
    // width, so the amount sits at the end.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        item.icon()
        Spacer(Modifier.size(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.title, color = Color.White.copy(alpha = 0.90f), fontSize = 13.sp)
            Text(text = item.subtitle, color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
        }
        Text(text = item.amount, color = Color(0xFF49FF88), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A hairline between list rows. */
@Composable
internal fun DividerLine(modifier: Modifier = Modifier) {
    // A 1dp full-width box at 8% white.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
}

/**
 * Exhaustive over pack keys, so a new key fails to compile until it has a title. Used by the
 * history rows, the pack rows and the selection line.
 */
private fun packTitle(key: CreditPackKey): Int = when (key) {
    CreditPackKey.Credits10 -> R.string.credits_pack_small_title
    CreditPackKey.Credits50 -> R.string.credits_pack_medium_title
    CreditPackKey.Credits200 -> R.string.credits_pack_large_title
}

/**
 * The shown price comes from string resources, not from priceCents; priceCents is used only for
 * the saving in the sheet.
 */
private fun packPrice(key: CreditPackKey): Int = when (key) {
    CreditPackKey.Credits10 -> R.string.credits_pack_small_price
    CreditPackKey.Credits50 -> R.string.credits_pack_medium_price
    CreditPackKey.Credits200 -> R.string.credits_pack_large_price
}
