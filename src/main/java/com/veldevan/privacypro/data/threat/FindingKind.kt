package com.veldevan.privacypro.data.threat

/** Whether a finding came from a link or from the message text. */
enum class FindingKind { LINK, TEXT }
