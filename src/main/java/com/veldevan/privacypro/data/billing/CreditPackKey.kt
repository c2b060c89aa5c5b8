package com.veldevan.privacypro.data.billing

/**
 * The credit packs on sale for Privacy AI cloud chat; each maps to one store product.
 */
enum class CreditPackKey { Credits10, Credits50, Credits200 }
