package com.veldevan.privacypro.ui.liquidglass

internal class VaultItemsContentType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index-to-content-type lookup; the index must lie within items.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
