package com.veldevan.privacypro.data.vault

import android.graphics.drawable.Drawable

/** A supported Password Manager the device detected as installed. */
data class InstalledPasswordManager(
    val key: String,
    val label: String,
    val packageName: String,
    /** App icon, or null if unavailable. */
    val icon: Drawable?,
    val instructionsRes: Int,
    val instructionsArgs: List<String>,
    val canOpenApp: Boolean,
)
