/*
 * Returns null for every item, so all other items share one content type.
 */
package com.veldevan.privacypro.ui.liquidglass

internal object OtherItemsDefaultContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
