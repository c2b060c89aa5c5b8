/*
 * Maps a lazy-list index to the key that the given lambda returns for the item at that position.
 */
package com.veldevan.privacypro.ui.liquidglass

internal class AddressItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
