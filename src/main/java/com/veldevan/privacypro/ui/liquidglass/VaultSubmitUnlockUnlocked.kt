/*
 * Checks an unlock entry against vault sync data, choosing the credential kind from the enabled
 * flags.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.setVaultMasterPassword
import com.veldevan.privacypro.data.vault.setVaultPin
import com.veldevan.privacypro.data.vault.vaultSyncAdoptMasterPassword
import com.veldevan.privacypro.data.vault.vaultSyncRestoreFromPattern
import com.veldevan.privacypro.data.vault.vaultSyncRestoreFromPin

internal suspend fun vaultSubmitUnlockUnlocked(
    patternEnabled: Boolean,
    context: Context,
    raw: String,
    pinEnabled: Boolean,
): Boolean =
    when {
        // Pattern wins over PIN, so both flags true restores from the pattern.
        patternEnabled -> vaultSyncRestoreFromPattern(context, raw)
        !pinEnabled -> {
            val ok = vaultSyncAdoptMasterPassword(context, raw)
            // A failed local store is ignored; the sync result still decides the return value.
            if (ok) runCatching { setVaultMasterPassword(context, raw, false) }
            ok
        }
        else -> {
            val ok = vaultSyncRestoreFromPin(context, raw)
            if (ok) runCatching { setVaultPin(context, raw, false) }
            ok
        }
    }
