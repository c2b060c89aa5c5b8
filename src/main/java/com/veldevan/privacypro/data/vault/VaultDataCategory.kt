/*
 * The five kinds of data the vault holds.
 */
package com.veldevan.privacypro.data.vault

enum class VaultDataCategory {
    Passwords,
    BankCards,
    Addresses,
    Passkeys,
    Files,
}
