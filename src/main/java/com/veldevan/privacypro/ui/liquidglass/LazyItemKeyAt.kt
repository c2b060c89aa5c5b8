/*
 * Returns key(items[i]) for an index, and indexes outside items throw.
 */
package com.veldevan.privacypro.ui.liquidglass

private class LazyItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int) = key.invoke(items[i])
}
