/*
 * Holds one postal address stored in the vault, with an optional folder id and an update time that
 * defaults to 0L.
 */
package com.veldevan.privacypro.data.vault

/**
 * As a data class, two entries are equal only when every field matches, including updatedAtMs and
 * folderId.
 */
data class VaultAddressEntry(
    val id: String,
    val label: String,
    val recipient: String,        // Receiver name
    val street1: String,
    val street2: String,          // Apt / Suite / Unit
    val city: String,
    val state: String,            // Province/State
    val postal: String,
    val country: String,
    val folderId: String? = null,
    val updatedAtMs: Long = 0L,
)
