/*
 * Returns null for any item it is given and ignores the argument.
 */
package com.veldevan.privacypro.ui.liquidglass

import kotlin.jvm.functions.Function1

object VaultItemNoContentType:
    Function1<Any?, Nothing?>
    {override fun invoke(item: Any?): Nothing? { return null
    }
}
