/*
 * Starts a Stripe purchase for the chosen plan and passes the addDevice flag on to the payment
 * manager. A null activity shows the caller's error text instead. Unlike the Play flow, the sheet
 * is hidden before the purchase call.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.billing.StripePaymentManager
import com.veldevan.privacypro.data.billing.UpgradePlanKey

/**
 * Stripe purchase flow.
 */
internal suspend fun startStripePurchase(
    activity: ComponentActivity?,
    errStripeContext: String,
    plan: UpgradePlan,
    manager: StripePaymentManager,
    addDevice: Boolean,
    message: MutableState<String>,
    paySheetVisible: MutableState<Boolean>,
) {
    activity ?: run {
        message.value = errStripeContext
        paySheetVisible.value = false
        return
    }
    val key =
        when (plan) {
            UpgradePlan.Monthly -> UpgradePlanKey.Monthly
            UpgradePlan.Yearly -> UpgradePlanKey.Yearly
            UpgradePlan.Lifetime -> UpgradePlanKey.Lifetime
        }
    // UI sheet'i Stripe'tan önce kapat.
    paySheetVisible.value = false
    // The sheet is already closed here, so it stays hidden even if this call throws or suspends
    // for a long time.
    manager.startPurchase(activity, key, addDevice)
}
