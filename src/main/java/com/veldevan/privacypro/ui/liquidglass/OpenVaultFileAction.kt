/*
 * Binds a vault file entry and a context into a callback that passes the file's content URI to
 * openFileUri.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import com.veldevan.privacypro.data.vault.VaultFileEntry

internal class OpenVaultFileAction(
    private val file: VaultFileEntry,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openFileUri(context, file.contentUri)
    }
}
