package com.veldevan.privacypro.ui.liquidglass

/**
 * Any of the three fields may be null independently of the others.
 */
data class ScannedCardDetails(
    val number: String?,
    val expiry: String?,
    val holder: String?,
)
