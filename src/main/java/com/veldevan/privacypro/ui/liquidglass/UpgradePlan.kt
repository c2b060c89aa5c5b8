/*
 * Fixed English title, price and subtitle for each plan. startPlayBillingPurchase maps every
 * constant to a billing key, so a new plan needs a branch there too.
 */
package com.veldevan.privacypro.ui.liquidglass

internal enum class UpgradePlan(
    val title: String,
    val price: String,
    val subtitle: String,
) {
    Monthly("Monthly", "$0.99", "Billed monthly. Cancel anytime."),
    Yearly("Yearly", "$9.99", "Best value for full-year protection."),
    Lifetime("Lifetime", "$14.99", "One-time purchase. Forever access."),
}
