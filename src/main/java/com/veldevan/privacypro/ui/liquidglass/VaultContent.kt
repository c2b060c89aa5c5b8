/*
 * Lets this UI package read a content Uri's text through the vault reader, returning its result
 * unchanged.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import com.veldevan.privacypro.data.vault.readVaultContentUriText

internal fun readImportContent(context: Context, uri: Uri): String? =
    readVaultContentUriText(context, uri)
