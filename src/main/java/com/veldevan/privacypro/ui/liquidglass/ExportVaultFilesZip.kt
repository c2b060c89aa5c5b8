/*
 * Hands only the snapshot's files list and the target file to exportVaultFilesToZip, returning
 * whatever Int it reports.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.exportVaultFilesToZip
import java.io.File

internal suspend fun exportVaultFilesZip(
    context: Context,
    snapshot: VaultSnapshot,
    file: File,
): Int = exportVaultFilesToZip(context, snapshot.files, file)
