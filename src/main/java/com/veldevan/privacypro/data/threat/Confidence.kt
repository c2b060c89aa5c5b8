package com.veldevan.privacypro.data.threat

/** How sure the engine is of its verdict. */
enum class Confidence { LOW, MEDIUM, HIGH }
