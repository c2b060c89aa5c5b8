/*
 * Pairs a vault password entry with an integer score, which RankedScoreComparator sorts highest
 * first.
 */
package com.veldevan.privacypro.service

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

internal data class Ranked(val entry: VaultPasswordEntry, val score: Int)
