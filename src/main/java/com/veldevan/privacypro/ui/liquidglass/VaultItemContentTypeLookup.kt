package com.veldevan.privacypro.ui.liquidglass

class `VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$3`(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type of the item at position; position must lie within items.
     */
    override fun invoke(position: Int): Any? = contentType(items[position])
}
