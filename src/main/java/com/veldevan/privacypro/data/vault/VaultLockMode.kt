package com.veldevan.privacypro.data.vault

/** How the vault is locked. */
enum class VaultLockMode {
    /** No password and no biometrics */
    None,
    /** Master password */
    Password,
    /** Numeric PIN */
    Pin,
    /** Biometrics */
    Biometric,
    /** Biometrics + password */
    BiometricPassword,
    /** Biometrics + PIN */
    BiometricPin;

}
