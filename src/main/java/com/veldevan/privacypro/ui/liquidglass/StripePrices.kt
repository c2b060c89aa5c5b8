package com.veldevan.privacypro.ui.liquidglass

/**
 * The Stripe prices a plan checkout can name. The app sends only the key; the backend's checkout
 * function holds the Stripe price behind each one, so prices change without an app update.
 */
object StripePrices {
    /** One key per plan on the upgrade screen; the name is what the checkout function receives. */
    enum class Key { MONTHLY, YEARLY, LIFETIME }
}
