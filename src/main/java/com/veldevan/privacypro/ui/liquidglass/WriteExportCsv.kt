/*
 * Overwrites the file with the CSV text as UTF-8, blocking whichever dispatcher calls it.
 */
package com.veldevan.privacypro.ui.liquidglass

import java.io.File
import kotlin.text.Charsets

private suspend fun writeExportCsv(outFile: File, csv: String) {
    outFile.writeText(csv, Charsets.UTF_8)
}
