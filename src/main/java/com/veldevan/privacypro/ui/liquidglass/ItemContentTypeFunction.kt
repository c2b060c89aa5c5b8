package com.veldevan.privacypro.ui.liquidglass

/**
 * A function that provides a content type for items, based on their index.
 */
internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; contentType may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
