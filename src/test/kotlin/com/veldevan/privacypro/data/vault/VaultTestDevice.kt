package com.veldevan.privacypro.data.vault

import android.content.Context

/**
 * Makes this process a new device of the same account: the vault's memory copy, the unlocked
 * key, the resolved key context and the saved sync secret are gone; the server keeps its rows.
 */
internal fun wipeLocalVault(context: Context) {
    clearVaultSnapshotCache(context)
    VaultKeyCache.lock()
    cachedVaultKeyContext = null
    clearVaultSyncSecret(context)
}
