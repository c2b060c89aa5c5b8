/*
 * Passes the entry's website string, untrimmed, to openVaultWebsite together with the captured
 * context.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

private class PasswordOpenWebsiteAction(
    private val entry: VaultPasswordEntry,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openVaultWebsite(context, entry.website)
    }
}
