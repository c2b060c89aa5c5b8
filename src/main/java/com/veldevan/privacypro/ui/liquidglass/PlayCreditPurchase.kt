/*
 * Starts a Google Play credit purchase by passing the activity and only the pack's key to
 * PlayBillingManager, suspending for as long as that call does.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.activity.ComponentActivity
import com.veldevan.privacypro.data.billing.PlayBillingManager
import com.veldevan.privacypro.data.credits.CreditPack

suspend fun startPlayCreditPurchase(
    playBilling: PlayBillingManager,
    ca: ComponentActivity,
    pack: CreditPack,
) {
    playBilling.startCreditPurchase(ca, pack.key)
}
