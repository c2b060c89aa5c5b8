/*
 * Passes the context to exportAccountsToCsv and returns its string unchanged.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.otp.exportAccountsToCsv

internal suspend fun exportAccountsCsv(context: Context): String =
    exportAccountsToCsv(context)
