/*
 * Finishes vault setup after a save attempt. After a short pause it clears the busy flag, then
 * takes one of three paths: it reports a failed save, moves the gate to the master-password stage
 * with the raw value held, or passes the gate session and marks the gate passed.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultGateSession
import kotlinx.coroutines.delay

private suspend fun finishVaultCreate(
    saved: Boolean,
    context: Context,
    needsMaster: Boolean,
    rawForMasterStage: String,
    gateBusy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    pendingPin: MutableState<String?>,
    pin1: MutableState<String>,
    pin2: MutableState<String>,
    vis1: MutableState<Boolean>,
    vis2: MutableState<Boolean>,
    gateStage: MutableState<VaultGateStage>,
    lockTick: MutableState<Long>,
    bioGateResult: MutableState<BioGateResult>,
    message: MutableState<String?>,
) {
    // Nothing changes for 200 ms, so the busy flag stays set at least that long after the save
    // returns.
    delay(200)
    gateBusy.value = false
    if (!saved) {
        gateMessage.value = context.getString(R.string.vault_setup_save_failed)
        return
    }
    if (needsMaster) {
        // Keeps the raw value for the AwaitMaster stage, then clears and hides both PIN fields.
        pendingPin.value = rawForMasterStage
        pin1.value = ""
        pin2.value = ""
        vis1.value = false
        vis2.value = false
        gateMessage.value = null
        gateStage.value = VaultGateStage.AwaitMaster
        return
    }
    VaultGateSession.pass()
    // Stamping lockTick with the current time records when the gate was passed.
    lockTick.value = System.currentTimeMillis()
    bioGateResult.value = BioGateResult.Passed
    gateStage.value = VaultGateStage.Passed
    pin1.value = ""
    pin2.value = ""
    message.value = context.getString(R.string.vault_setup_saved)
}
