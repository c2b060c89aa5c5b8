package com.veldevan.privacypro.ui.liquidglass

/**
 * Returns null for every item, so all folder rows share one content type.
 */
object FolderListDefaultContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}

/**
 * Returns null for every item, so no item is told apart by it.
 */
object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
