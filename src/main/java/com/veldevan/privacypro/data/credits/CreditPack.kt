package com.veldevan.privacypro.data.credits

import com.veldevan.privacypro.data.billing.CreditPackKey

/**
 * A credit pack on sale: the store key it is bought under and the credits it adds. The price is
 * the store's; [priceCents] only feeds the "less per credit" comparison of the top-up sheet.
 */
data class CreditPack(
    val key: CreditPackKey,
    val credits: Int,
    val priceCents: Int,
) {
    companion object {
        /** The packs in the order the top-up sheet lists them; credits match the store products. */
        val ALL = listOf(
            CreditPack(CreditPackKey.Credits10, 10, 199),
            CreditPack(CreditPackKey.Credits50, 50, 799),
            CreditPack(CreditPackKey.Credits200, 200, 2499),
        )

        /** The pack sold under [key]. */
        fun of(key: CreditPackKey): CreditPack = ALL.first { it.key == key }
    }
}
