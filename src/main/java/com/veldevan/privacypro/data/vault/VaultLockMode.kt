package com.veldevan.privacypro.data.vault

/** Modo de bloqueo del vault. */
enum class VaultLockMode {
    /** Sin contraseña ni biometría */
    None,
    /** Contraseña maestra */
    Password,
    /** PIN numérico */
    Pin,
    /** Biometría */
    Biometric,
    /** Biometría + contraseña */
    BiometricPassword,
    /** Biometría + PIN */
    BiometricPin;

}
