/*
 * Describes one open-source dependency: its name, artifact, license and two links.
 */
package com.veldevan.privacypro.ui.liquidglass

data class OpenSourceLicenseItem(
    val name: String,
    val artifact: String,
    val license: String,
    val projectUrl: String,
    val licenseUrl: String,
)
