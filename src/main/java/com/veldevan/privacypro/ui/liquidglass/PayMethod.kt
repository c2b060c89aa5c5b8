/*
 * Payment options, each carrying the display title shown for it.
 */
package com.veldevan.privacypro.ui.liquidglass

enum class PayMethod(val title: String) {
    GooglePlay("Google Play Billing"),
    Stripe("Stripe"),
}
