package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.R

/** A size value together with the string resource used to display it. */
internal data class FormattedSize(val value: Number, val resId: Int)

/** A file size in bytes, KB or MB, whichever reads best. */
internal fun formatFileSize(bytes: Long): FormattedSize = when {
    bytes >= 1024L * 1024L -> FormattedSize(bytes / (1024.0 * 1024.0), R.string.vault_file_size_mb)
    bytes >= 1024L -> FormattedSize(bytes / 1024.0, R.string.vault_file_size_kb)
    else -> FormattedSize(bytes, R.string.vault_file_size_bytes)
}
