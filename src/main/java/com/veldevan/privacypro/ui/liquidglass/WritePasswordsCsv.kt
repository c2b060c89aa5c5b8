/*
 * Serializes only snapshot.passwords through exportPasswordsToCsv, then writes that text to file
 * as UTF-8, replacing any existing content.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.exportPasswordsToCsv
import java.io.File
import kotlin.text.Charsets

internal suspend fun writePasswordsCsv(file: File, snapshot: VaultSnapshot) {
    file.writeText(exportPasswordsToCsv(snapshot.passwords), Charsets.UTF_8)
}
