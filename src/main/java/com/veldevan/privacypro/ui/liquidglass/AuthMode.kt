/*
 * Two-state enum choosing between the sign-in and sign-up modes.
 */
package com.veldevan.privacypro.ui.liquidglass

internal enum class AuthMode {
    SignIn,
    SignUp,
}
