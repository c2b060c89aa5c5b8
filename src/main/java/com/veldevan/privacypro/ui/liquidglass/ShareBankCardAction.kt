/*
 * Binds one card and an Android Context into a no-argument callback for sharing.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.vault.VaultBankCardEntry

/**
 * Shares [card] through [shareVaultCard].
 */
internal class ShareBankCardAction(
    private val card: VaultBankCardEntry,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Delegates entirely to shareVaultCard, passing the captured context and card.
        shareVaultCard(context, card)
    }
}
