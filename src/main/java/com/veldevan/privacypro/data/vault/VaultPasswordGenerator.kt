/*
 * Builds a random password from the chosen character classes using SecureRandom, and puts at least
 * one character from each chosen class in it when the length allows.
 */
package com.veldevan.privacypro.data.vault

import java.security.SecureRandom

const val VAULT_GENERATED_PASSWORD_LENGTH = 16

fun generateVaultPassword(
    length: Int,
    upper: Boolean,
    lower: Boolean,
    digits: Boolean,
    symbols: Boolean,
    excludeAmbiguous: Boolean,
): String {
    var uc = ('A'..'Z').toList()
    var lc = ('a'..'z').toList()
    var num = ('0'..'9').toList()
    val sym = "!@#$%^&*()-_=+[]{};:,.?/".toList()

    if (excludeAmbiguous) {
        uc = uc.filter { it !in setOf('O', 'I') }
        lc = lc.filter { it !in setOf('l', 'o') }
        num = num.filter { it !in setOf('0', '1') }
    }

    val pools = buildList {
        if (upper && uc.isNotEmpty()) add(uc)
        if (lower && lc.isNotEmpty()) add(lc)
        if (digits && num.isNotEmpty()) add(num)
        if (symbols && sym.isNotEmpty()) add(sym)
    }
    // With no class selected there is nothing to draw from.
    if (pools.isEmpty()) return ""

    val all = pools.flatten()
    // Uses the strong instance if it can, falls back to the default generator, and returns an
    // empty string if neither can be created.
    val rng = try {
        SecureRandom.getInstanceStrong()
    } catch (e: Throwable) {
        try {
            SecureRandom()
        } catch (e1: Throwable) {
            return ""
        }
    }
    val out = CharArray(length)
    var pos = 0
    // One character from each selected pool first, then fill from all pools and shuffle.
    for (p in pools.take(length)) {
        out[pos++] = p[rng.nextInt(p.size)]
    }
    while (pos < length) {
        out[pos++] = all[rng.nextInt(all.size)]
    }
    // Fisher–Yates shuffle, so the guaranteed characters are not always at the front.
    for (i in out.indices.reversed()) {
        val j = rng.nextInt(i + 1)
        val t = out[i]
        out[i] = out[j]
        out[j] = t
    }
    return String(out)
}
