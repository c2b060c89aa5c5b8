/*
 * The two shortcut unlock kinds a vault cloud backup can record.
 */
package com.veldevan.privacypro.data.vault

enum class VaultCloudShortcutMode {
    Pin,
    Pattern,
}
