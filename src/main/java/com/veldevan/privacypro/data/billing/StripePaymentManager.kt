package com.veldevan.privacypro.data.billing

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.PaymentSheetResultCallback
import com.veldevan.privacypro.data.credits.CreditPack
import com.veldevan.privacypro.data.premium.isPremiumActive
import com.veldevan.privacypro.data.premium.syncPremiumFromServer
import com.veldevan.privacypro.data.supabase.supabaseGetValidSession
import com.veldevan.privacypro.data.supabase.supabaseJsonObject
import com.veldevan.privacypro.data.supabase.supabaseRequest
import com.veldevan.privacypro.data.supabase.stringOrNull
import com.veldevan.privacypro.ui.liquidglass.StripePrices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

/**
 * The PaymentSheet MainActivity creates in onCreate (Stripe only allows it before the activity
 * starts), or why it could not. [holderRef] passes the sheet's results to whichever screen's
 * manager is current.
 */
class StripeSheetHolder(
    val sheet: PaymentSheet?,
    val error: String?,
    val holderRef: StripeResultRelay?,
)

/**
 * The result callback the pre-created PaymentSheet was built with. The sheet outlives the screens
 * that use it, so each screen points the relay at its own manager's handler.
 */
class StripeResultRelay : PaymentSheetResultCallback {
    @Volatile private var handler: PaymentSheetResultCallback? = null

    /** Sends the next results to [handler]; null drops them. */
    fun setHandler(handler: PaymentSheetResultCallback?) {
        this.handler = handler
    }

    override fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult) {
        handler?.onPaymentSheetResult(paymentSheetResult)
    }
}

/**
 * Card payments through Stripe's PaymentSheet. The backend's "stripe-payment-sheet" function
 * creates the checkout (a PaymentIntent for a plan, a device slot or a credit pack) and hands back
 * the sheet's parameters; the sheet takes the card. Premium itself is granted by the backend once
 * Stripe confirms the payment, and reaches the app through the premium sync.
 */
class StripePaymentManager(
    private val appContext: Context,
    private val scope: CoroutineScope,
) {
    private var stateListener: ((PurchaseState) -> Unit)? = null
    private var sheet: PaymentSheet? = null
    private var activity: ComponentActivity? = null
    private var attachError: String? = null
    // What the open sheet is paying for: a plan, or a credit pack.
    private var pendingPlan: UpgradePlanKey? = null
    private var pendingPack: CreditPackKey? = null

    fun setStateListener(listener: (PurchaseState) -> Unit) {
        stateListener = listener
    }

    /** The handler for the pre-created sheet's results (see [StripeResultRelay]). */
    fun resultHandler(): PaymentSheetResultCallback = PaymentSheetResultCallback { onResult(it) }

    fun registerSheet(sheet: PaymentSheet, activity: ComponentActivity) {
        this.sheet = sheet
        this.activity = activity
        attachError = null
    }

    /** Why no sheet could be attached; reported when a checkout is started. */
    fun setAttachError(message: String?) {
        attachError = message
    }

    /** Lets go of the activity and its sheet (the screen left). */
    fun detachActivity() {
        sheet = null
        activity = null
    }

    /** Ends this manager: no more sheets, no more reports. */
    fun dispose() {
        detachActivity()
        stateListener = null
        pendingPlan = null
        pendingPack = null
    }

    /** Checkout for a plan on the upgrade screen. */
    suspend fun startCheckout(priceKey: StripePrices.Key) {
        val plan = when (priceKey) {
            StripePrices.Key.MONTHLY -> UpgradePlanKey.Monthly
            StripePrices.Key.YEARLY -> UpgradePlanKey.Yearly
            StripePrices.Key.LIFETIME -> UpgradePlanKey.Lifetime
        }
        checkout(JSONObject().put("price_key", priceKey.name), plan = plan, pack = null)
    }

    /**
     * Checkout for [plan]; with [addDevice] it buys an extra device slot on that plan instead. The
     * sheet is the one registered for [activity]'s screen.
     */
    suspend fun startPurchase(activity: ComponentActivity, plan: UpgradePlanKey, addDevice: Boolean) {
        val priceKey = when (plan) {
            UpgradePlanKey.Free -> return
            UpgradePlanKey.Monthly -> StripePrices.Key.MONTHLY
            UpgradePlanKey.Yearly -> StripePrices.Key.YEARLY
            UpgradePlanKey.Lifetime -> StripePrices.Key.LIFETIME
        }
        checkout(JSONObject().put("price_key", priceKey.name).put("add_device", addDevice), plan = plan, pack = null)
    }

    /** Checkout for a credit pack. */
    suspend fun startCreditPurchase(activity: ComponentActivity, pack: CreditPackKey) {
        checkout(JSONObject().put("credit_pack", pack.name), plan = null, pack = pack)
    }

    private suspend fun checkout(body: JSONObject, plan: UpgradePlanKey?, pack: CreditPackKey?) {
        val paymentSheet = sheet
        if (paymentSheet == null) {
            stateListener?.invoke(PurchaseState.Error(attachError ?: "Stripe checkout is not available on this screen."))
            return
        }
        stateListener?.invoke(PurchaseState.Message("Connecting to Stripe…"))
        val params = try {
            createCheckout(body)
        } catch (e: IOException) {
            stateListener?.invoke(PurchaseState.Error(e.message ?: "Stripe checkout failed"))
            return
        } catch (e: IllegalStateException) {
            stateListener?.invoke(PurchaseState.Error(e.message ?: "Stripe checkout failed"))
            return
        }
        val clientSecret = params.stringOrNull("payment_intent")?.takeIf { it.isNotBlank() }
        val publishableKey = params.stringOrNull("publishable_key")?.takeIf { it.isNotBlank() }
        if (clientSecret == null || publishableKey == null) {
            // The backend opened no PaymentIntent, so there is nothing to pay: report its reason.
            stateListener?.invoke(
                PurchaseState.Error(params.stringOrNull("message") ?: "Stripe checkout is not available right now.")
            )
            return
        }
        PaymentConfiguration.init(appContext, publishableKey)
        val customerId = params.stringOrNull("customer")
        val ephemeralKey = params.stringOrNull("ephemeral_key")
        val customer = if (customerId != null && ephemeralKey != null) {
            PaymentSheet.CustomerConfiguration(customerId, ephemeralKey)
        } else {
            null
        }
        pendingPlan = plan
        pendingPack = pack
        withContext(Dispatchers.Main) {
            paymentSheet.presentWithPaymentIntent(clientSecret, PaymentSheet.Configuration("Privacy Pro", customer))
        }
    }

    // Asks the backend to open a checkout as the signed-in user.
    private suspend fun createCheckout(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val session = supabaseGetValidSession(appContext)
            ?: throw IllegalStateException("Sign in to pay with a card")
        supabaseJsonObject(
            supabaseRequest("POST", "/functions/v1/stripe-payment-sheet", bearer = session.accessToken, body = body)
        )
    }

    private fun onResult(result: PaymentSheetResult) {
        val plan = pendingPlan
        val pack = pendingPack
        pendingPlan = null
        pendingPack = null
        when (result) {
            is PaymentSheetResult.Canceled -> stateListener?.invoke(PurchaseState.Message("Payment canceled."))
            is PaymentSheetResult.Failed -> stateListener?.invoke(
                PurchaseState.Error(result.error.message ?: "Payment failed.")
            )
            is PaymentSheetResult.Completed -> {
                Log.i("PrivacyPro-Stripe", "PaymentSheet completed (plan=$plan, pack=$pack)")
                if (pack != null) {
                    stateListener?.invoke(PurchaseState.CreditsGranted(pack, CreditPack.of(pack).credits))
                    return
                }
                // The backend grants premium when Stripe confirms; ask it now rather than wait
                // for the next sync.
                scope.launch {
                    syncPremiumFromServer(appContext)
                    if (plan != null && isPremiumActive(appContext)) {
                        stateListener?.invoke(PurchaseState.PremiumGranted(plan))
                    } else {
                        stateListener?.invoke(
                            PurchaseState.Message("Payment received. Premium turns on once it is confirmed.")
                        )
                    }
                }
            }
        }
    }
}
