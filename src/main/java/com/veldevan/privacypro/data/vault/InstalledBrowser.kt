package com.veldevan.privacypro.data.vault

/** A supported browser detected as installed on this device. */
data class InstalledBrowser(
    val key: String,
    val label: String,
    val packageName: String,
    /** Brand logo drawable resource. */
    val logoRes: Int,
    /** Per-browser instructions text resource. */
    val instructionsRes: Int,
)
