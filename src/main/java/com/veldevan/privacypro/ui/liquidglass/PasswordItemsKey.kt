/*
 * Maps a lazy-list index to the key of that item.
 */
package com.veldevan.privacypro.ui.liquidglass

internal class PasswordItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
