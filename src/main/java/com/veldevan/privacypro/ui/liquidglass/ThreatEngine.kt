package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.threat.ReputationResult
import com.veldevan.privacypro.data.threat.SafeBrowsingClient
import com.veldevan.privacypro.data.threat.ScamPhishingAnalyzer
import com.veldevan.privacypro.data.threat.ThreatVerdict

/** The scam check the screen runs: the on-device verdict, then the cloud reputation folded in. */
object ThreatEngine {
    /** The local verdict alone; no network. */
    @Suppress("UNUSED_PARAMETER")
    fun analyze(text: String, context: Context): ThreatVerdict = ScamPhishingAnalyzer.analyzeLocal(text)

    /**
     * The local verdict with the links' Safe Browsing reputation applied. [onReputation] always
     * gets this query's reputation, so the screen never shows one left from an earlier query.
     */
    suspend fun analyzeAsync(
        text: String,
        context: Context,
        onReputation: (ReputationResult) -> Unit,
    ): ThreatVerdict {
        val local = ScamPhishingAnalyzer.analyzeLocal(text)
        if (local.links.isEmpty()) {
            onReputation(local.reputation)
            return local
        }
        val remote = SafeBrowsingClient.lookup(context, local.links)
        onReputation(remote)
        return ScamPhishingAnalyzer.applyReputation(local, remote)
    }
}
