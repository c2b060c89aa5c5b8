/*
 * Connects the upgrade sheet to Play Billing. It maps the chosen UI plan to a billing key, asks
 * the manager to start the purchase, and then closes the pay sheet through shared Compose state.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.billing.PlayBillingManager
import com.veldevan.privacypro.data.billing.UpgradePlanKey

internal suspend fun startPlayBillingPurchase(
    activity: Activity?,
    errBillingContext: String,
    plan: UpgradePlan,
    manager: PlayBillingManager,
    message: MutableState<String?>,
    paySheetVisible: MutableState<Boolean>,
) {
    // With no activity, the error text is put into message and the sheet is closed without calling
    // the manager.
    if (activity == null) {
        message.value = errBillingContext
        paySheetVisible.value = false
        return
    }
    val billingPlan =
        when (plan) {
            UpgradePlan.Monthly -> UpgradePlanKey.Monthly
            UpgradePlan.Yearly -> UpgradePlanKey.Yearly
            UpgradePlan.Lifetime -> UpgradePlanKey.Lifetime
        }
    manager.startPurchase(activity, billingPlan)
    paySheetVisible.value = false
}
