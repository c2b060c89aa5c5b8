/*
 * Wraps the Google Play Billing client so that the app can connect, look up its plan and
 * credit-pack products, launch purchase flows and turn finished purchases into premium or credit
 * grants. Purchases reach handlePurchases by two paths: the client's purchase listener after a
 * flow started by launchFlow, or a query from restorePurchases or resumePendingCreditPurchases.
 * Callback-based Billing calls are turned into suspend functions with suspendCancellableCoroutine.
 * Every progress, error and grant event goes to the one stateListener, so it should be set before
 * purchases start; events raised while it is null are dropped.
 */
package com.veldevan.privacypro.data.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.veldevan.privacypro.data.premium.setPremiumGranted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class PlayBillingManager(
    private val appContext: Context,
    private val scope: CoroutineScope
) {
    /**
     * Holds one receiver only, and setStateListener replaces it; while it is null, every invoke
     * below does nothing.
     */
    private var stateListener: ((PurchaseState) -> Unit)? = null

    /**
     * Receives the results of flows started by launchFlow; because these are fresh purchases,
     * credit packs are consumed here (includeCreditPacks = true) on an IO coroutine in the
     * supplied scope.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(appContext)
        .setListener { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                // A blank debug message falls back to the code, e.g. code 6 with no message
                // becomes "Billing error (6)".
                val msg = result.debugMessage.ifBlank { "Billing error (${result.responseCode})" }
                stateListener?.invoke(PurchaseState.Error(msg))
                return@setListener
            }
            // An OK result with a null or empty list raises no event at all.
            if (purchases.isNullOrEmpty()) return@setListener
            launchOnIo(scope) {
                handlePurchases(purchases, includeCreditPacks = true)
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun setStateListener(listener: (PurchaseState) -> Unit) {
        stateListener = listener
    }

    /**
     * Returns true at once when the client is ready; otherwise it suspends until setup finishes
     * and returns true only for an OK setup result.
     */
    suspend fun ensureConnected(): Boolean = withContext(Dispatchers.IO) {
        if (billingClient.isReady) return@withContext true
        suspendCancellableCoroutine<Boolean> { cont ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    cont.resume(
                        billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    )
                }

                // A disconnect before setup reports false; the isCompleted check keeps a
                // disconnect that comes after setup from resuming the continuation a second time.
                override fun onBillingServiceDisconnected() {
                    if (!cont.isCompleted) cont.resume(false)
                }
            })
        }
    }

    /**
     * Re-grants plans from purchases the account already owns, skipping credit packs so that
     * unconsumed packs are not consumed here; if the connection fails it returns without any
     * event.
     */
    suspend fun restorePurchases() {
        if (!ensureConnected()) return
        val inapp = queryPurchases(BillingClient.ProductType.INAPP)
        val subs = queryPurchases(BillingClient.ProductType.SUBS)
        handlePurchases(inapp + subs, includeCreditPacks = false)
    }

    /**
     * Queries in-app purchases only; this consumes completed credit packs and also re-grants
     * pro_lifetime, because that product is in-app as well.
     */
    suspend fun resumePendingCreditPurchases() {
        if (!ensureConnected()) return
        val inapp = queryPurchases(BillingClient.ProductType.INAPP)
        handlePurchases(inapp, includeCreditPacks = true)
    }

    /**
     * Reports progress and errors through the listener; a successful return only means the flow
     * was launched, and the outcome arrives later through the purchase listener.
     */
    suspend fun startPurchase(activity: Activity, plan: UpgradePlanKey) {
        stateListener?.invoke(PurchaseState.Message("Connecting to Google Play…"))
        if (!ensureConnected()) {
            stateListener?.invoke(PurchaseState.Error("Google Play Billing unavailable"))
            return
        }

        val product = when (plan) {
            // Free has no product, so it ends in the "Product not found" error below.
            UpgradePlanKey.Free -> null
            UpgradePlanKey.Monthly -> querySubProduct("pro_monthly")
            UpgradePlanKey.Yearly -> querySubProduct("pro_yearly")
            UpgradePlanKey.Lifetime -> queryInAppProduct("pro_lifetime")
        }
        if (product == null) {
            stateListener?.invoke(
                PurchaseState.Error(
                    "Product not found. Add products in Play Console with IDs: pro_monthly, pro_yearly, pro_lifetime"
                )
            )
            return
        }
        launchFlow(activity, product)
    }

    suspend fun startCreditPurchase(activity: Activity, pack: CreditPackKey) {
        stateListener?.invoke(PurchaseState.Message("Connecting to Google Play…"))
        if (!ensureConnected()) {
            stateListener?.invoke(PurchaseState.Error("Google Play Billing unavailable"))
            return
        }
        // A pack whose ID is missing from Play resolves to null and produces the not-found error
        // instead of a flow.
        val productId = creditProductId(pack)
        val product = queryInAppProduct(productId)
        if (product == null) {
            stateListener?.invoke(
                PurchaseState.Error(
                    "Product not found. Add products in Play Console with IDs: pro_credits_10, pro_credits_50, pro_credits_200"
                )
            )
            return
        }
        launchFlow(activity, product)
    }

    /**
     * Sends one product per flow and sets the offer token only when there is one, which in this
     * class is only for subscriptions.
     */
    private fun launchFlow(activity: Activity, details: PurchaseProduct) {
        val productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details.productDetails)
        details.offerToken?.let { productParamsBuilder.setOfferToken(it) }

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParamsBuilder.build()))
            .build()

        val launchResult = billingClient.launchBillingFlow(activity, flowParams)
        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val msg = launchResult.debugMessage.ifBlank { "Billing error (${launchResult.responseCode})" }
            stateListener?.invoke(PurchaseState.Error(msg))
            return
        }
        // OK here means only that the purchase screen opened; the final result still comes through
        // the purchase listener.
        stateListener?.invoke(PurchaseState.Message("Waiting for purchase confirmation…"))
    }

    /**
     * These IDs must match the ones creditPackFor recognises, or a bought pack would be treated as
     * a plan purchase.
     */
    private fun creditProductId(pack: CreditPackKey): String = when (pack) {
        CreditPackKey.Credits10 -> "pro_credits_10"
        CreditPackKey.Credits50 -> "pro_credits_50"
        CreditPackKey.Credits200 -> "pro_credits_200"
    }

    /**
     * Checks the IDs in the order 10, 50, 200 and returns the first match with its credit count; a
     * purchase listing both pro_credits_10 and pro_credits_50 counts as Credits10 with 10 credits.
     */
    private fun creditPackFor(productIds: List<String>): Pair<CreditPackKey, Int>? = when {
        productIds.contains("pro_credits_10") ->
            CreditPackKey.Credits10 to 10
        productIds.contains("pro_credits_50") ->
            CreditPackKey.Credits50 to 50
        productIds.contains("pro_credits_200") ->
            CreditPackKey.Credits200 to 200
        else -> null
    }

    /**
     * Takes the first details entry and the first offer's token; with no offers the token is null,
     * and with no details the result is null.
     */
    private suspend fun querySubProduct(productId: String): PurchaseProduct? {
        val details = queryProductDetails(productId, BillingClient.ProductType.SUBS)
            .firstOrNull()
            ?: return null
        val offerToken = details.subscriptionOfferDetails
            ?.firstOrNull()
            ?.offerToken
        return PurchaseProduct(details, offerToken)
    }

    private suspend fun queryInAppProduct(productId: String): PurchaseProduct? {
        val details = queryProductDetails(productId, BillingClient.ProductType.INAPP)
            .firstOrNull()
            ?: return null
        return PurchaseProduct(details, null)
    }

    /**
     * Processes each purchase on its own: a failed consume or acknowledge is reported and the loop
     * moves on to the next purchase. Credit packs are consumed and then reported as
     * CreditsGranted, while other purchases are acknowledged when needed and then mapped to a
     * plan.
     */
    internal suspend fun handlePurchases(
        purchases: List<Purchase>,
        includeCreditPacks: Boolean
    ) {
        for (purchase in purchases) {
            // Pending and unspecified purchases are ignored here and granted nothing.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            val purchaseProductIds = purchase.products
            val creditPack = creditPackFor(purchaseProductIds)
            if (creditPack != null) {
                // Credit packs are consumables: consume them only when asked to.
                if (!includeCreditPacks) continue
                val consumeResult = consumePurchase(purchase.purchaseToken)
                if (consumeResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    val msg = consumeResult.debugMessage.ifBlank {
                        "Consume failed (${consumeResult.responseCode})"
                    }
                    stateListener?.invoke(PurchaseState.Error(msg))
                    continue
                }
                stateListener?.invoke(
                    PurchaseState.CreditsGranted(creditPack.first, creditPack.second)
                )
                continue
            }

            // Purchases that are already acknowledged, as on restore, skip straight to granting,
            // so each restore calls setPremiumGranted again.
            if (!purchase.isAcknowledged) {
                val ackResult = acknowledgePurchase(purchase.purchaseToken)
                if (ackResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    val msg = ackResult.debugMessage.ifBlank {
                        "Acknowledge failed (${ackResult.responseCode})"
                    }
                    stateListener?.invoke(PurchaseState.Error(msg))
                    continue
                }
            }

            // A product that is neither a pack nor a plan is still acknowledged, but planKey stays
            // null and nothing is granted.
            val planKey = when {
                purchaseProductIds.contains("pro_monthly") -> UpgradePlanKey.Monthly
                purchaseProductIds.contains("pro_yearly") -> UpgradePlanKey.Yearly
                purchaseProductIds.contains("pro_lifetime") -> UpgradePlanKey.Lifetime
                else -> null
            }
            if (planKey != null) {
                setPremiumGranted(appContext, planKey)
                stateListener?.invoke(PurchaseState.PremiumGranted(planKey))
            }
        }
    }

    /**
     * Runs the block on the IO dispatcher inside the caller-supplied scope, so cancelling that
     * scope cancels the pending purchase handling.
     */
    private fun launchOnIo(scope: CoroutineScope, block: suspend () -> Unit) {
        scope.launch(Dispatchers.IO) { block() }
    }

    /**
     * The BillingResult is ignored, so a failed query passes on whatever list the client delivers.
     */
    private suspend fun queryPurchases(productType: String): List<Purchase> =
        suspendCancellableCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            billingClient.queryPurchasesAsync(params) { _, purchases ->
                cont.resume(purchases)
            }
        }

    private suspend fun queryProductDetails(
        productId: String,
        productType: String
    ): List<ProductDetails> = suspendCancellableCoroutine { cont ->
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                )
            )
            .build()
        // A null details list becomes empty, so the callers see a missing product as null.
        billingClient.queryProductDetailsAsync(params) { _, result ->
            cont.resume(result.productDetailsList ?: emptyList())
        }
    }

    /**
     * Used for plans, where acknowledging leaves the purchase owned.
     */
    private suspend fun acknowledgePurchase(purchaseToken: String): BillingResult =
        suspendCancellableCoroutine { cont ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { result ->
                cont.resume(result)
            }
        }

    /**
     * Used for credit packs, where consuming removes ownership so the pack can be bought again.
     */
    private suspend fun consumePurchase(purchaseToken: String): BillingResult =
        suspendCancellableCoroutine { cont ->
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            billingClient.consumeAsync(params) { result, _ ->
                cont.resume(result)
            }
        }

    /**
     * Pairs product details with the offer token the flow needs; the token is null for in-app
     * products.
     */
    private data class PurchaseProduct(
        val productDetails: ProductDetails,
        val offerToken: String?
    )
}
