/*
 * Forwards context and uri to readContentUriText; a null result passes straight through to the
 * caller.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import com.veldevan.privacypro.data.otp.readContentUriText

internal suspend fun readUriText(context: Context, uri: Uri): String? = readContentUriText(context, uri)
