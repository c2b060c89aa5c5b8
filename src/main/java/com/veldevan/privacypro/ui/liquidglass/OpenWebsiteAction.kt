/*
 * A callback that hands a password entry's website field, untrimmed, to openVaultWebsite with the
 * stored context.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal class OpenWebsiteAction(
    private val password: VaultPasswordEntry,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openVaultWebsite(context, password.website)
    }
}
