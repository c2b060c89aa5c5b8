package com.veldevan.privacypro.data.supabase

/** One cloud row of a stored address; the `...Enc` fields hold encrypted values. */
data class VaultAddressRow(
    val userId: String,
    val localId: String,
    val folderId: String?,
    val labelEnc: String?,
    val recipientEnc: String?,
    val street1Enc: String?,
    val street2Enc: String?,
    val cityEnc: String?,
    val stateEnc: String?,
    val postalEnc: String?,
    val countryEnc: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val version: Int,
    val deleted: Boolean,
)
