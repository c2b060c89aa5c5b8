/*
 * Turns pasted text into OTP URIs on the Default dispatcher, stores them on the IO dispatcher and
 * tells the user via Snackbar how many were added or skipped. Because showSnackbar suspends until
 * the Snackbar is dismissed, the paste text and its visibility flag are reset only after the
 * message has been shown.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses the pasted URIs, imports them and reports the result via Snackbar.
 * An empty paste only shows a Snackbar and leaves the paste state as it is.
 */
internal suspend fun importPastedUris(
    snackbarHostState: SnackbarHostState,
    context: Context,
    pasteText: MutableState<String>,
    pasteUrisVisible: MutableState<Boolean>,
) {
    runCatching {
        val uris = withContext(Dispatchers.Default) {
            parsePasteUris(pasteText)
        }
        if (uris.isEmpty()) {
            snackbarHostState.showSnackbar(context.getString(R.string.auth_import_empty))
            return
        } else {
            val added = withContext(Dispatchers.IO) { addOtpUris(context, uris) }
            // Parsed URIs that addOtpUris did not store count as skipped; for example, 3 parsed
            // and 2 added gives 1 skipped.
            val skipped = uris.size - added
            when {
                added <= 0 -> snackbarHostState.showSnackbar(context.getString(R.string.auth_import_empty))
                added == 1 && skipped == 0 ->
                    snackbarHostState.showSnackbar(context.getString(R.string.auth_import_success_one))
                else -> {
                    // The suffix is filled into the format string, so 1 added with 2 skipped gives
                    // an empty suffix.
                    val plural = if (added == 1) "" else "s"
                    snackbarHostState.showSnackbar(
                        context.getString(R.string.auth_import_success_fmt, added, plural, skipped),
                    )
                }
            }
        }
        pasteUrisVisible.value = false
        pasteText.value = ""
    }.onFailure {
        // An exception from parsing, adding or showing a Snackbar ends up here. A failure before
        // the reset leaves the paste state unchanged.
        snackbarHostState.showSnackbar(context.getString(R.string.auth_import_parse_error))
    }
}
