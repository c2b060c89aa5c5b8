/*
 * Applies contentType to the item at a position; a position outside items throws.
 */
package com.veldevan.privacypro.ui.liquidglass

class VaultPasswordItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
