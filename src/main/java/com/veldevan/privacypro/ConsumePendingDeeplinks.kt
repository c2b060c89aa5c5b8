/*
 * Copies any verify or recovery deep link stashed on the activity into the matching Compose state
 * pair, handling each kind independently.
 */
package com.veldevan.privacypro

import androidx.compose.runtime.MutableState

/**
 * Consume verify / recovery deep links stashed by [MainActivity].
 */
private fun consumePendingDeeplinks(
    activity: MainActivity,
    pendingVerifyEmail: MutableState<String?>,
    pendingVerifyCode: MutableState<String?>,
    pendingForgotEmail: MutableState<String?>,
    pendingForgotToken: MutableState<String?>,
) {
    // The field is nulled before the state writes, so a repeated call finds nothing and leaves the
    // screens' values untouched.
    activity.pendingVerifyDeeplink?.let { (email, code) ->
        activity.pendingVerifyDeeplink = null
        pendingVerifyEmail.value = email
        pendingVerifyCode.value = code
    }
    activity.pendingRecoveryDeeplink?.let { (email, token) ->
        activity.pendingRecoveryDeeplink = null
        pendingForgotEmail.value = email
        pendingForgotToken.value = token
    }
}
