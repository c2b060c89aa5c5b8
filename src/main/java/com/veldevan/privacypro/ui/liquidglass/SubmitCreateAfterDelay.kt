/*
 * Finishes a vault setup save after a short pause by writing the result into Compose state holders
 * supplied by the caller. A failed save only sets an error in gateMessage. A save that still needs
 * the master secret parks the shortcut and moves the gate to AwaitMaster. Otherwise the gate
 * session is passed, and both the stage and the biometric result become Passed.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultCloudShortcutMode
import com.veldevan.privacypro.data.vault.VaultGateSession

import kotlinx.coroutines.delay

internal suspend fun submitCreateAfterDelay(
    saved: Boolean,
    context: Context,
    needsMaster: Boolean,
    shortcutSecret: String?,
    isPatternStage: Boolean,
    gateBusy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    pendingShortcutSecret: MutableState<String?>,
    pendingShortcutMode: MutableState<VaultCloudShortcutMode?>,
    gateInput: MutableState<String>,
    gateInput2: MutableState<String>,
    gateReveal: MutableState<Boolean>,
    gateReveal2: MutableState<Boolean>,
    gateStage: MutableState<VaultGateStage>,
    vaultLockTick: MutableState<Long>,
    bioGate: MutableState<BioGateResult>,
    message: MutableState<String?>,
) {

    // gateBusy stays set through a 200 ms pause and is then cleared before any branch, so every
    // outcome, failure included, releases it.
    delay(200L)
    gateBusy.value = false
    // On failure no stage, input or reveal state is touched; the user stays on the current stage
    // with only the error shown.
    if (!saved) {
        gateMessage.value = context.getString(R.string.vault_setup_save_failed)
        return
    }

    // The master secret is still needed. shortcutSecret is kept as the pending one, with Pattern
    // or Pin chosen by stage, and the gate waits at AwaitMaster with fields cleared.
    if (needsMaster) {
        pendingShortcutSecret.value = shortcutSecret
        val mode = if (isPatternStage) VaultCloudShortcutMode.Pattern else VaultCloudShortcutMode.Pin
        pendingShortcutMode.value = mode
        gateInput.value = ""
        gateInput2.value = ""
        gateReveal.value = false
        gateReveal2.value = false
        gateMessage.value = null
        gateStage.value = VaultGateStage.AwaitMaster
        return
    }

    // On this path the gate opens at once, with no master step.
    VaultGateSession.pass()
    // A fresh millisecond stamp gives vaultLockTick a new value on each successful pass.
    vaultLockTick.value = System.currentTimeMillis()
    bioGate.value = BioGateResult.Passed
    gateStage.value = VaultGateStage.Passed
    gateInput.value = ""
    gateInput2.value = ""
    message.value = context.getString(R.string.vault_setup_saved)
}
