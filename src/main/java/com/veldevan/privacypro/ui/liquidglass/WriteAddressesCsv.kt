/*
 * Serializes only snapshot.addresses through exportAddressesToCsv, then writes that text to file
 * as UTF-8, replacing any existing content.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.exportAddressesToCsv
import java.io.File
import kotlin.text.Charsets

internal suspend fun writeAddressesCsv(file: File, snapshot: VaultSnapshot) {
    file.writeText(exportAddressesToCsv(snapshot.addresses), Charsets.UTF_8)
}
