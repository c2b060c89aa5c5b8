package com.veldevan.privacypro.ui.liquidglass

/**
 * The default content type for items: none.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, null items included.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
