package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

/**
 * weak pairs each entry with an Int. reused groups entries into lists. issueCount is stored, not
 * derived here.
 */
internal data class PwCheckAnalysis(
    val overallScore: Int,
    val weak: List<Pair<VaultPasswordEntry, Int>>,
    val reused: List<List<VaultPasswordEntry>>,
    val old: List<VaultPasswordEntry>,
    val empty: List<VaultPasswordEntry>,
    val issueCount: Int,
)

/** Days after which an unchanged password counts as old. */
internal const val PW_CHECK_OLD_DAYS = 180

/**
 * Strength of a password from 0 (very weak) to 4 (strong): under 8 characters is 0; then a point
 * each for 8, 12 and 16 characters and one for mixing at least three of lower, upper, digits and
 * symbols.
 */
internal fun passwordStrength(password: String): Int {
    if (password.length < 8) return 0
    val classes = listOf<(Char) -> Boolean>({ it.isLowerCase() }, { it.isUpperCase() }, { it.isDigit() }, { !it.isLetterOrDigit() })
        .count { test -> password.any(test) }
    return listOf(true, password.length >= 12, password.length >= 16, classes >= 3).count { it }
}

/**
 * Checks the vault's passwords: weak ones (strength 0 or 1) with their strength, groups sharing
 * one password, ones unchanged for [PW_CHECK_OLD_DAYS] days and empty ones. The score is the share
 * of entries with none of these issues.
 */
internal fun analyzePasswords(passwords: List<VaultPasswordEntry>, nowMs: Long = System.currentTimeMillis()): PwCheckAnalysis {
    val empty = passwords.filter { it.password.isBlank() }
    val weak = passwords.filter { it.password.isNotBlank() }.map { it to passwordStrength(it.password) }.filter { it.second <= 1 }
    val reused = passwords.filter { it.password.isNotBlank() }.groupBy { it.password }.values.filter { it.size > 1 }
    // An entry with no time stamp (0) was imported without one, so its age is unknown.
    val oldBefore = nowMs - PW_CHECK_OLD_DAYS * 24L * 60 * 60 * 1000
    val old = passwords.filter { it.updatedAtMs in 1 until oldBefore }
    val flagged = (empty + weak.map { it.first } + reused.flatten() + old).map { it.id }.toSet()
    val score = if (passwords.isEmpty()) 100 else (passwords.size - flagged.size) * 100 / passwords.size
    return PwCheckAnalysis(score, weak, reused, old, empty, weak.size + reused.sumOf { it.size } + old.size + empty.size)
}
