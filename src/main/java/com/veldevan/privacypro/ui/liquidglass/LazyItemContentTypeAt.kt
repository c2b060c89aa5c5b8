/*
 * Turns an item-based content-type function into an index-based one, and an index outside the list
 * throws.
 */
package com.veldevan.privacypro.ui.liquidglass

private class LazyItemContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
