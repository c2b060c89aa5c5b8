/*
 * When the effect holding it is disposed, it tells the Stripe payment manager to detach its
 * activity.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.DisposableEffectResult
import com.veldevan.privacypro.data.billing.StripePaymentManager

internal class StripeDetachEffect(
    private val stripeManager: StripePaymentManager,
) : DisposableEffectResult {
    override fun dispose() {
        stripeManager.detachActivity()
    }
}
