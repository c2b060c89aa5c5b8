/*
 * Hands a card to shareVaultCard when invoked, packaged as a no-argument function that a click
 * handler can hold.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultBankCardEntry

private class ShareCardAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        shareVaultCard(context, card)
    }
}
