package com.veldevan.privacypro.ui.liquidglass

// Default content type: items carry none.
internal object VaultItemsNull17 : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so any slot can be reused by any row.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
