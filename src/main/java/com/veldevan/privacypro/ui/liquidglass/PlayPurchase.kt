/*
 * Starts a Play Store purchase for the chosen upgrade plan and hides the payment sheet once the
 * purchase call returns.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.billing.PlayBillingManager
import com.veldevan.privacypro.data.billing.UpgradePlanKey

/**
 * Play Store purchase flow.
 */
internal suspend fun startPlayPurchase(
    activity: Activity?,
    errBillingContext: String,
    plan: UpgradePlan,
    manager: PlayBillingManager,
    message: MutableState<String>,
    paySheetVisible: MutableState<Boolean>,
) {
    // Without an activity nothing can be launched, so the caller's error text is shown and the
    // sheet is closed before returning early.
    activity ?: run {
        message.value = errBillingContext
        paySheetVisible.value = false
        return
    }
    // The exhaustive when maps each UI plan to its billing key, so adding a plan without a key
    // fails to compile.
    val key =
        when (plan) {
            UpgradePlan.Monthly -> UpgradePlanKey.Monthly
            UpgradePlan.Yearly -> UpgradePlanKey.Yearly
            UpgradePlan.Lifetime -> UpgradePlanKey.Lifetime
        }
    manager.startPurchase(activity, key)
    // This runs only after startPurchase returns, so if that call throws, the sheet stays open.
    paySheetVisible.value = false
}
