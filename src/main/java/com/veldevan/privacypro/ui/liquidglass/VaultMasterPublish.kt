/*
 * Adopts the raw value as the sync master password, then publishes a PIN wrap. The function
 * returns true only if both steps succeed.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.vaultSyncAdoptMasterPassword
import com.veldevan.privacypro.data.vault.vaultSyncPublishPinWrap

private suspend fun publishMasterForPin(context: Context, raw: String, pin: String): Boolean {
    return runCatching {
        // The return exits the whole function with false. Exceptions from either call also give
        // false.
        if (!vaultSyncAdoptMasterPassword(context, raw)) return false
        vaultSyncPublishPinWrap(context, pin, raw)
    }.getOrDefault(false)
}
