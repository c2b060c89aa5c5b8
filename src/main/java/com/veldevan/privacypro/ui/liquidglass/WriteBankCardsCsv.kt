/*
 * Serializes only snapshot.bankCards through exportBankCardsToCsv, then writes that text to file
 * as UTF-8, replacing any existing content.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.exportBankCardsToCsv
import java.io.File
import kotlin.text.Charsets

internal suspend fun writeBankCardsCsv(file: File, snapshot: VaultSnapshot) {
    file.writeText(exportBankCardsToCsv(snapshot.bankCards), Charsets.UTF_8)
}
