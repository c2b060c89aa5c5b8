/*
 * Holds a backup's shortcut mode; both flags derive from it and are false when it is null.
 */
package com.veldevan.privacypro.data.vault

data class VaultCloudBackup(
    val shortcutMode: VaultCloudShortcutMode?,
) {
    val pinProtected: Boolean
        get() = shortcutMode == VaultCloudShortcutMode.Pin
    val patternProtected: Boolean
        get() = shortcutMode == VaultCloudShortcutMode.Pattern
}
