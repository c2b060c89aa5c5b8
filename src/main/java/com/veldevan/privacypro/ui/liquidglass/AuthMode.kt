package com.veldevan.privacypro.ui.liquidglass

private enum class AuthMode {
    SignIn,
    SignUp,
}
