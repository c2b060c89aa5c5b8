package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import com.veldevan.privacypro.data.vault.setVaultMasterPassword
import com.veldevan.privacypro.data.vault.setVaultPin
import com.veldevan.privacypro.data.vault.vaultSyncAdoptMasterPassword
import com.veldevan.privacypro.data.vault.vaultSyncRestoreFromPin

// Unlocks the vault with the PIN or master password and, on success, stores it again; storage errors are ignored.
private suspend fun checkUnlock(pinEnabled: Boolean, context: Context, raw: String): Boolean {
    val ok = if (pinEnabled) vaultSyncRestoreFromPin(context, raw)
    else vaultSyncAdoptMasterPassword(context, raw)
    if (ok) {
        // A failure to store the secret again is swallowed, so the unlock result stays true once
        // the vault has opened.
        runCatching {
            // Stores whichever secret was just used to unlock.
            if (pinEnabled) setVaultPin(context, raw, false)
            else setVaultMasterPassword(context, raw, false)
        }
    }
    return ok
}
