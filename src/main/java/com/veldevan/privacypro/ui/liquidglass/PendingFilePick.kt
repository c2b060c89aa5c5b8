package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * sizeBytes is a Long, so sizes beyond the Int range still fit.
 */
internal data class PendingFilePick(
    val contentUri: String,
    val filename: String,
    val mimeType: String,
    val sizeBytes: Long,
)

/**
 * The file picked for the attach sheet, until it is saved. A snapshot state, so the sheet shows the
 * pick; saveVaultFile clears it once the file is stored.
 */
internal var pendingFilePick by mutableStateOf<PendingFilePick?>(null)
