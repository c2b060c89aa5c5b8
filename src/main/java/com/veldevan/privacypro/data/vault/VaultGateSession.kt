package com.veldevan.privacypro.data.vault

object VaultGateSession {
    @Volatile private var passed = false
    @Volatile private var passwordRequired = false

    /**
     * A successful unlock also clears any pending password requirement.
     */
    fun pass() { passed = true; passwordRequired = false }
    fun isPassed(): Boolean = passed

    // Closes the gate and marks that the next unlock has to use the password.
    fun lockForcingPassword() { passed = false; passwordRequired = true }
    fun isPasswordRequired(): Boolean = passwordRequired
    /**
     * Closes the gate like lockForcingPassword, but without forcing the password.
     */
    fun reset() { passed = false; passwordRequired = false }
}
