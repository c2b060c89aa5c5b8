package com.veldevan.privacypro.data.billing

/**
 * What a purchase flow reports to its screen: progress text, an error, or what it granted.
 */
sealed class PurchaseState {
    /** Nothing under way. */
    object Idle : PurchaseState()

    /** Progress text to show while the store works. */
    data class Message(val message: String) : PurchaseState()

    /** The flow ended without a purchase; the text says why. */
    data class Error(val message: String) : PurchaseState()

    /** A verified purchase that turned premium on for [plan]. */
    data class PremiumGranted(val plan: UpgradePlanKey) : PurchaseState()

    /** A verified credit pack purchase that added [credits] to the balance. */
    data class CreditsGranted(val pack: CreditPackKey, val credits: Int) : PurchaseState()
}
