/*
 * Carries an available update: version, changelog, store link and whether the Play update flow
 * applies.
 */
package com.veldevan.privacypro.data.update

data class PendingAppUpdate(
    val versionCode: Int,
    val versionName: String?,
    val changelog: String?,
    val storeUrl: String?,
    val canUsePlayFlow: Boolean,
)
