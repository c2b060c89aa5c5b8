/*
 * Starts a Stripe credit purchase by passing the activity and only the pack's key to
 * StripePaymentManager, suspending for as long as that call does.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.activity.ComponentActivity
import com.veldevan.privacypro.data.billing.StripePaymentManager
import com.veldevan.privacypro.data.credits.CreditPack

suspend fun startStripeCreditPurchase(
    stripeManager: StripePaymentManager,
    ca: ComponentActivity,
    pack: CreditPack,
) {
    stripeManager.startCreditPurchase(ca, pack.key)
}
