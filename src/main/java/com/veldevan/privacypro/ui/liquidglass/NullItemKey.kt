package com.veldevan.privacypro.ui.liquidglass

/**
 * Returns null for every item, so entries get no explicit key.
 */
object `VaultScreenKt$VaultScreen$lambda$232$0$1$9$0$$inlined$items$default$21` : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
