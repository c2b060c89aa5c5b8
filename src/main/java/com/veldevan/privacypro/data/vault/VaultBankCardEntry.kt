/*
 * One stored bank card: display fields, an optional full number and CVV, brand defaulting to
 * OTHER, and an optional folder link.
 */
package com.veldevan.privacypro.data.vault

data class VaultBankCardEntry(
    val id: String,
    val label: String,
    val holderName: String,
    val last4: String,
    val expiry: String,
    val brand: String = "OTHER",
    val binPrefix: String = "",
    val number: String = "",
    val cvv: String = "",
    val folderId: String? = null,
    val updatedAtMs: Long = 0L,
)
