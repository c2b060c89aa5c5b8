/*
 * Maps a lazy-list index to the content type that the given lambda returns for the item at that
 * index.
 */
package com.veldevan.privacypro.ui.liquidglass

internal class AddressItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
