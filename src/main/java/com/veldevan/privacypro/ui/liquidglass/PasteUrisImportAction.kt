/*
 * Parses pasted text into OTP URIs on the default dispatcher, adds them on the IO dispatcher, and
 * reports the outcome in a snackbar. The paste panel is hidden and its text cleared only after an
 * add attempt; an empty parse returns early, and any exception shows the parse-error message,
 * leaving the panel and text as they were.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class PasteUrisImportAction(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val pasteText: MutableState<String>,
    private val pasteUrisVisible: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            val uris = withContext(Dispatchers.Default) { parsePasteUris(pasteText) }
            if (uris.isEmpty()) {
                snackbarHostState.showSnackbar(context.getString(R.string.auth_import_empty))
                return@runCatching
            }
            val added = withContext(Dispatchers.IO) { addOtpUris(context, uris) }
            // The shortfall counts as failures: 5 parsed URIs with 3 added gives parseFailed = 2.
            val parseFailed = uris.size - added
            when {
                added <= 0 -> snackbarHostState.showSnackbar(context.getString(R.string.auth_import_empty))
                added == 1 && parseFailed == 0 -> snackbarHostState.showSnackbar(context.getString(R.string.auth_import_success_one))
                else -> {
                    // The plural suffix is passed into the format string: 1 gives "", 4 gives "s".
                    val plural = if (added == 1) "" else "s"
                    snackbarHostState.showSnackbar(context.getString(R.string.auth_import_success_fmt, added, plural, parseFailed))
                }
            }
            // Not reached on the empty-parse return or after an exception, so the user can still
            // edit the pasted text.
            pasteUrisVisible.value = false
            pasteText.value = ""
        }.onFailure {
            snackbarHostState.showSnackbar(context.getString(R.string.auth_import_parse_error))
        }
    }
}
