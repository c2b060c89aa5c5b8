/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.veldevan.privacypro.ui.liquidglass

class VaultPasswordItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
