/*
 * Reads the chosen file's text off the main thread, parses it into OTP entries, stores them, and
 * reports the outcome in one snackbar. Errors from reading, parsing or adding are caught and shown
 * as a snackbar instead.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.otp.detectAndParse
import com.veldevan.privacypro.data.otp.loadOtpAccounts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves URI read + parse + repository import and posts a single localized result snackbar. */
suspend fun importFileSnackbar(
  snackbarHostState: SnackbarHostState,
  context: Context,
  uri: Uri
) {
  try {
    // A null read becomes an exception with a marker message, which the catch block reports as a
    // permission error.
    val content = withContext(Dispatchers.IO) { readUriText(context, uri) }
      ?: throw IllegalStateException("read-null")
    val parsed = detectAndParse(content)
    if (parsed.isEmpty()) {
      snackbarHostState.showSnackbar(context.getString(R.string.auth_import_empty))
      return
    }
    val beforeCount = loadOtpAccounts(context).size
    val added = withContext(Dispatchers.IO) { addOtpUris(context, parsed) }
    // Entries that were not added count as duplicates. For example, 5 parsed and 3 added gives 2.
    val duplicates = parsed.size - added
    // When nothing was added, for example because every entry already existed, it shows the
    // empty-file message.
    if (added <= 0) {
      snackbarHostState.showSnackbar(context.getString(R.string.auth_import_empty))
      return
    }
    if (added == 1 && duplicates == 0) {
      snackbarHostState.showSnackbar(context.getString(R.string.auth_import_success_one))
      return
    }
    // Fills the plural slot: 1 added gives "", 3 gives "s".
    val suffix = if (added == 1) "" else "s"
    snackbarHostState.showSnackbar(
      context.getString(R.string.auth_import_success_fmt, added, suffix, duplicates)
    )
  } catch (e: Throwable) {
    // Only the marker message selects the permission text. Any other error uses the parse-error
    // text.
    val msg = when (e.message) {
      "read-null" -> context.getString(R.string.auth_import_permission_error)
      else -> context.getString(R.string.auth_import_parse_error)
    }
    snackbarHostState.showSnackbar(msg)
  }
}
