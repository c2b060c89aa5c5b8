package com.veldevan.privacypro.data.vault

import androidx.annotation.StringRes

/**
 * One supported password manager: its key, display label, the package names it ships
 * under and the instructions that tell the user how to export from it.
 */
internal data class PasswordManagerProfile(
    val key: String,
    val label: String,
    val packages: Set<String>,
    @StringRes val instructionsRes: Int,
    /** Optional export domain, or null. */
    val exportDomain: String? = null,
    /** Whether the app can be opened directly. */
    val canOpenApp: Boolean = false,
)
