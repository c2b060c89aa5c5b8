package com.veldevan.privacypro.ui.liquidglass

class `VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$22`(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a position to its item's key; position must lie within items.
     */
    override fun invoke(position: Int): Any? = key(items[position])
}
