package com.veldevan.privacypro.ui.liquidglass

// Default content type: items carry none.
internal object VaultItemsNull21 : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
