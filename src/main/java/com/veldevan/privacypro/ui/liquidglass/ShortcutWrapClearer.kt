/*
 * Clears the vault lock in a suspend block and, when a protection reset is pending, also clears
 * the sync shortcut wrap, then reports the outcome as a Boolean.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.clearVaultLock
import com.veldevan.privacypro.data.vault.vaultSyncClearShortcutWrap
import kotlinx.coroutines.CoroutineScope

internal class ShortcutWrapClearer(
    private val context: Context,
    private val pendingVaultProtectionReset: Boolean,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The lock is cleared whatever the flag says, and this happens before the wrap step.
        clearVaultLock(context = context)
        // With the flag false the result is false without touching the wrap, so false does not
        // show which branch ran.
        return if (pendingVaultProtectionReset) {
            vaultSyncClearShortcutWrap(context = context)
        } else {
            false
        }
    }
}
