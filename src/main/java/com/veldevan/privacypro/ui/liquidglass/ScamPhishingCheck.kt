/*
 * Checks user input for scams in two stages, writing each stage's verdict and reputation into
 * Compose state so the local result shows before the link lookup finishes.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.threat.ReputationResult
import com.veldevan.privacypro.data.threat.SafeBrowsingClient
import com.veldevan.privacypro.data.threat.ScamPhishingAnalyzer
import com.veldevan.privacypro.data.threat.ThreatVerdict

/**
 * Runs the local analysis first; if the input contains links, looks them up
 * and folds the reputation into the verdict.
 */
internal suspend fun checkScamPhishing(
    context: Context,
    input: MutableState<String>,
    result: MutableState<ThreatVerdict?>,
    reputation: MutableState<ReputationResult?>,
    checking: MutableState<Boolean>,
) {
    val local = ScamPhishingAnalyzer.analyzeLocal(input.value)
    result.value = local
    reputation.value = local.reputation
    // With no links, checking is never set and the local verdict stands.
    if (local.links.isEmpty()) return
    checking.value = true
    val remote = SafeBrowsingClient.lookup(context, local.links)
    reputation.value = remote
    // Replaces the local verdict with one that folds in the lookup's reputation.
    result.value = ScamPhishingAnalyzer.applyReputation(local, remote)
    checking.value = false
}
