package com.veldevan.privacypro.ui.liquidglass

// Default content type: items carry none.
internal object FolderItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
