/*
 * Applies contentType to items[position]; a position outside items throws.
 */
package com.veldevan.privacypro.ui.liquidglass

class VaultFolderItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(position: Int): Any? = contentType(items[position])
}
