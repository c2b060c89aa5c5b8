package com.veldevan.privacypro.ui.liquidglass

/**
 * The default content type for items: none.
 */
internal object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, null items included.
     */
    override fun invoke(item: Any?): Nothing? = null
}
