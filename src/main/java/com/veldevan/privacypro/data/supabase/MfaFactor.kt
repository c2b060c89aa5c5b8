/*
 * Describes one multi-factor authentication factor by id, type, status and optional name.
 */
package com.veldevan.privacypro.data.supabase

data class MfaFactor(
    val id: String,
    val type: String,
    val status: String,
    val friendlyName: String?,
)
