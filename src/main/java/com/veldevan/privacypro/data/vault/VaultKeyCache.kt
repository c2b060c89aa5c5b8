/*
 * Keeps the master password in memory from unlock until lock.
 */
package com.veldevan.privacypro.data.vault

/** In-memory master password held after unlock. */
object VaultKeyCache {
    /**
     * Volatile so a password set on one thread is seen by others.
     */
    @Volatile
    private var masterPassword: String? = null

    fun unlock(password: String) {
        masterPassword = password
        // Drops any key context cached for an earlier password.
        cachedVaultKeyContext = null
    }

    fun password(): String? = masterPassword

    fun lock() {
        masterPassword = null
    }

    fun isUnlocked(): Boolean = masterPassword != null
}
