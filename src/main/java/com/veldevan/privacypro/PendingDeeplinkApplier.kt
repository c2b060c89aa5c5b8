/*
 * Copies deeplink pairs that MainActivity has left pending into Compose state, clearing each
 * activity field so a pair is applied at most once.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.MutableState

internal fun applyPendingDeeplinks(
    activity: MainActivity,
    verifyEmail: MutableState<String>,
    verifyCode: MutableState<String>,
    forgotEmail: MutableState<String>,
    forgotToken: MutableState<String>,
) {
    // The lambda keeps the value read here, before the next line nulls the field.
    activity.pendingVerifyDeeplink.also { pair ->
        activity.pendingVerifyDeeplink = null
        if (pair != null) {
            verifyEmail.value = pair.first
            verifyCode.value = pair.second
        }
    }
    activity.pendingRecoveryDeeplink.also { pair ->
        activity.pendingRecoveryDeeplink = null
        if (pair != null) {
            forgotEmail.value = pair.first
            forgotToken.value = pair.second
        }
    }
}
