package com.veldevan.privacypro.ui.liquidglass

// Default content type: items carry none.
internal object FileItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so any slot can be reused by any row.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
