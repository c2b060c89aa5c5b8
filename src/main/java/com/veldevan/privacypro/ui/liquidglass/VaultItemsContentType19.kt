package com.veldevan.privacypro.ui.liquidglass

internal class VaultItemsContentType19(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Returns the caller's content type for the item at this index.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
