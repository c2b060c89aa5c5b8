/*
 * Filter options for the vault list. Each one carries the string resource id of its label, so
 * screens resolve the label text through Android resources.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.R

internal enum class VaultFilter(val labelRes: Int) {
    AllEntries(R.string.vault_filter_all),
    Passwords(R.string.vault_filter_passwords),
    BankCards(R.string.vault_filter_cards),
    Passkeys(R.string.vault_filter_passkeys),
    Addresses(R.string.vault_filter_addresses),
    Files(R.string.vault_filter_files),
    Folders(R.string.vault_filter_folders),
}
