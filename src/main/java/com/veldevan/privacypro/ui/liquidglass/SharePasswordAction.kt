/*
 * A callback that passes the whole bound password entry, not a single field, to shareVaultPassword
 * with its context.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class SharePasswordAction(
    private val password: VaultPasswordEntry,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        shareVaultPassword(context, password)
    }
}
