/*
 * Holds the vault's entries together in one value, with one list per kind of entry.
 */
package com.veldevan.privacypro.data.vault

/**
 * Passkeys default to an empty list, so callers may leave them out.
 */
data class VaultSnapshot(
    val passwords: List<VaultPasswordEntry>,
    val bankCards: List<VaultBankCardEntry>,
    val addresses: List<VaultAddressEntry>,
    val files: List<VaultFileEntry>,
    val folders: List<VaultFolderEntry>,
    val passkeys: List<VaultPasskeyEntry> = emptyList(),
)
