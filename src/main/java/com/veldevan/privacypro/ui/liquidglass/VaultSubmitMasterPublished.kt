/*
 * Adopts a typed master password for vault sync and, once it is accepted, publishes a wrap of it
 * under the user's shortcut, returning the publish call's result. Pattern mode first clears the
 * local vault lock and sync secret before publishing; every other mode publishes a PIN wrap
 * straight away.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultCloudShortcutMode
import com.veldevan.privacypro.data.vault.clearVaultLock
import com.veldevan.privacypro.data.vault.clearVaultSyncSecret
import com.veldevan.privacypro.data.vault.vaultSyncAdoptMasterPassword
import com.veldevan.privacypro.data.vault.vaultSyncPublishPatternWrap
import com.veldevan.privacypro.data.vault.vaultSyncPublishPinWrap
import kotlinx.coroutines.CancellationException

/**
 * Any exception but a cancellation yields false, as does a rejected master password, which
 * leaves everything uncleared and unpublished.
 */
internal suspend fun vaultSubmitMasterPublished(
    context: Context,
    raw: String,
    shortcutMode: VaultCloudShortcutMode,
    shortcut: String,
): Boolean =
    runCatching {
        val ok = vaultSyncAdoptMasterPassword(context, raw)
        if (!ok) return@runCatching false
        // Any mode other than Pattern falls through to the PIN branch.
        if (shortcutMode == VaultCloudShortcutMode.Pattern) {
            clearVaultLock(context)
            clearVaultSyncSecret(context)
            vaultSyncPublishPatternWrap(context, shortcut, raw)
        } else {
            vaultSyncPublishPinWrap(context, shortcut, raw)
        }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
