/*
 * Maps each kind of threat signature to the type string used in bundle JSON.
 */
package com.veldevan.privacypro.data.scan

internal enum class ThreatType(
    val raw: String,
) {
    ApkHash("apk_hash"),
    SigningCert("signing_cert"),
    PackageName("package_name"),
    Component("component"),
}
