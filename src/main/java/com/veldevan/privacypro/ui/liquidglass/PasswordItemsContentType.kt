/*
 * Maps a lazy-list index to the content type of that item.
 */
package com.veldevan.privacypro.ui.liquidglass

internal class PasswordItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
