package com.veldevan.privacypro.ui.liquidglass

/**
 * A function that provides a stable key for items, based on their index.
 */
internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
