package com.veldevan.privacypro.data.threat

/** What kind of threat, when one is found. */
enum class ThreatType { NONE, PHISHING, SCAM, MALWARE, SPAM }
