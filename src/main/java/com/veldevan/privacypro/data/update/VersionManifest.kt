package com.veldevan.privacypro.data.update

/**
 * The release the self-hosted version.json advertises; read by AppUpdateChecker.
 */
internal data class VersionManifest(
    val versionCode: Int,
    val versionName: String?,
    val changelog: String?,
    val storeUrl: String?,
)
