package com.veldevan.privacypro.data.locale

/** One selectable app language. */
data class AppLanguage(
    val code: String,
    val displayName: String,
    val nativeName: String,
    val flag: String,
) {
    /** Flag, two spaces, then the native name. */
    val label: String get() = "$flag  $nativeName"
}
