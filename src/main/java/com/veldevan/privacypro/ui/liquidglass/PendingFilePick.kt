package com.veldevan.privacypro.ui.liquidglass

/**
 * sizeBytes is a Long, so sizes beyond the Int range still fit.
 */
private data class PendingFilePick(
    val contentUri: String,
    val filename: String,
    val mimeType: String,
    val sizeBytes: Long,
)
