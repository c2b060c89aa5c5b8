/*
 * Wraps clearVaultLock as a suspend function of a CoroutineScope, so it can be passed where a
 * suspend block receiving a scope is expected.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.clearVaultLock
import kotlinx.coroutines.CoroutineScope

class ClearVaultLockAction(private val context: Context) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        clearVaultLock(context = context)
    }
}
