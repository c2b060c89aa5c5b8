/*
 * Adds a credit pack's credits to the stored balance, then hands the pack and the resulting
 * balance to the callback.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.credits.CreditPack
import com.veldevan.privacypro.data.credits.CreditsRepository

suspend fun purchaseCreditPack(context: Context, pack: CreditPack, onPurchased: (CreditPack, Int) -> Unit) {
    val nextCredits = CreditsRepository.grantCredits(context, pack.credits, pack.key.name)
    // Not reached if the grant throws.
    onPurchased(pack, nextCredits)
}
