package com.veldevan.privacypro.data.threat

/** Which kind of scam a message reads as; NONE when no message rule scored enough. */
enum class ScamCategory { NONE, OTP, PRIZE, CRYPTO, TECH_SUPPORT, DELIVERY, BILLING, ACCOUNT, AUTHORITY, ADVANCE_FEE, JOB, ROMANCE }
