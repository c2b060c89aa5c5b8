package com.veldevan.privacypro.ui.liquidglass

internal class VaultItemsKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the item at this index and returns the caller's key for it.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
