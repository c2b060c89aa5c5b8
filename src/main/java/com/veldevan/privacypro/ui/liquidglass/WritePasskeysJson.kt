/*
 * Serializes only snapshot.passkeys through exportPasskeysToJson, then writes that text to file as
 * UTF-8, replacing any existing content.
 */
package com.veldevan.privacypro.ui.liquidglass

import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.exportPasskeysToJson
import java.io.File
import kotlin.text.Charsets

internal suspend fun writePasskeysJson(file: File, snapshot: VaultSnapshot) {
    file.writeText(exportPasskeysToJson(snapshot.passkeys), Charsets.UTF_8)
}
