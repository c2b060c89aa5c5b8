package com.veldevan.privacypro.data.vault

/**
 * The result of a vault merge.
 */
data class SyncResult(
    val added: Int,    // items newly added
    val updated: Int,  // items updated
    val skipped: Int,  // items skipped
)
