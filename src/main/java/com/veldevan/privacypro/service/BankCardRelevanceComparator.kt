package com.veldevan.privacypro.service

import com.veldevan.privacypro.data.vault.VaultBankCardEntry

/** Orders cards by how many of their non-generic tokens match the fill target, best first. */
internal class BankCardRelevanceComparator(
    private val target: VaultAutofillService.FillTarget,
) : Comparator<VaultBankCardEntry> {
    override fun compare(a: VaultBankCardEntry, b: VaultBankCardEntry): Int {
        // Tokens shorter than 3 characters never score. If the card's tokens are {gold, ab} and
        // the target holds both, the score is 1.
        val aScore = (tokenize(a.label, a.holderName, a.brand) - genericTokens)
            .count { it.length >= 3 && target.tokens.contains(it) }
        val bScore = (tokenize(b.label, b.holderName, b.brand) - genericTokens)
            .count { it.length >= 3 && target.tokens.contains(it) }
        // Arguments are swapped so higher scores sort first. Equal scores compare as 0.
        return compareValues(bScore, aScore)
    }
}
