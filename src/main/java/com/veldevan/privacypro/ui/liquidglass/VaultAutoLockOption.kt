/*
 * Pairs an auto-lock delay in minutes with the string resource that labels it.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.annotation.StringRes

data class VaultAutoLockOption(
    val minutes: Int,
    @param:StringRes val labelRes: Int,
)
