package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.vault.VaultPasswordEntry

/**
 * weak pairs each entry with an Int. reused groups entries into lists. issueCount is stored, not
 * derived here.
 */
private data class PwCheckAnalysis(
    val overallScore: Int,
    val weak: List<Pair<VaultPasswordEntry, Int>>,
    val reused: List<List<VaultPasswordEntry>>,
    val old: List<VaultPasswordEntry>,
    val empty: List<VaultPasswordEntry>,
    val issueCount: Int,
)
