/*
 * Hands the whole password entry and the captured context to shareVaultPassword when invoked.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

private class PasswordShareAction(
    private val entry: VaultPasswordEntry,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        shareVaultPassword(context, entry)
    }
}
