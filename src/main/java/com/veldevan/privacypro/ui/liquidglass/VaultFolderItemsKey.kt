/*
 * Turns a list position into a key by applying key to items[position].
 */
package com.veldevan.privacypro.ui.liquidglass

class VaultFolderItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = key(items[position])
}
