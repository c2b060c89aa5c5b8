package com.veldevan.privacypro.data.update

/**
 * File-private, so code in other files can neither build nor read it.
 */
private data class VersionManifest(
    val versionCode: Int,
    val versionName: String?,
    val changelog: String?,
    val storeUrl: String?,
)
