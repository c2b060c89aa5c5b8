package com.veldevan.privacypro.ui.liquidglass

/**
 * Maps a list position to the key of the item there; an out-of-range index throws.
 */
class `VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$2`(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
