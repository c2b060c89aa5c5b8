/*
 * Returned from a DisposableEffect so that leaving the composition detaches the activity from the
 * Stripe payment manager.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.DisposableEffectResult

import com.veldevan.privacypro.data.billing.StripePaymentManager

class StripeDetachResult(
    private val stripeManager: StripePaymentManager,
) : DisposableEffectResult {
    override fun dispose() {
        stripeManager.detachActivity()
    }
}
