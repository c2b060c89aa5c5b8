package com.veldevan.privacypro.ui.liquidglass

/**
 * Default content type for list items: every item maps to null.
 */
internal object LazyItemDefaultValue2 : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type, so they share one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
