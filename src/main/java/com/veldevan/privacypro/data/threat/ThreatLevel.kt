package com.veldevan.privacypro.data.threat

/** Coarse verdict band. */
enum class ThreatLevel { SAFE, SUSPICIOUS, DANGEROUS }
