package com.veldevan.privacypro.data.threat

/** Outcome of the cloud reputation lookup (Safe Browsing). */
sealed class ReputationResult {
    /** No lookup was made: no key, or no links to check. */
    object Disabled : ReputationResult()

    /** The lookup was made and did not answer usably (network error, error status, bad body). */
    object Failed : ReputationResult()

    /** The service answered; [matches] maps each flagged URL to its threat types (empty when clean). */
    data class Success(val matches: Map<String, List<String>>) : ReputationResult()
}
