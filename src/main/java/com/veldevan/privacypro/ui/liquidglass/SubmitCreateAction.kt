/*
 * Packages the gate's create step as a no-argument callback. The constructor captures a context, a
 * coroutine scope and thirteen Compose state holders, and each invoke hands all of them to
 * submitCreate. One instance can therefore be passed wherever a () -> Unit is expected and fired
 * repeatedly.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultCloudShortcutMode
import kotlinx.coroutines.CoroutineScope

internal class SubmitCreateAction(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val gateStage: MutableState<VaultGateStage>,
    private val gateInput: MutableState<String>,
    private val gateInput2: MutableState<String>,
    private val gateBiometricChip: MutableState<Boolean>,
    private val gateMessage: MutableState<String?>,
    private val gateBusy: MutableState<Boolean>,
    private val pendingShortcutSecret: MutableState<String?>,
    private val pendingShortcutMode: MutableState<VaultCloudShortcutMode?>,
    private val gateReveal: MutableState<Boolean>,
    private val gateReveal2: MutableState<Boolean>,
    private val vaultLockTick: MutableState<Long>,
    private val bioGate: MutableState<BioGateResult>,
    private val message: MutableState<String?>,
) : () -> Unit {
        /**
         * Passes the state holders themselves rather than their values, so submitCreate can read
         * and write whatever they hold at the moment of the call.
         */
        override fun invoke() {
            submitCreate(
                context, coroutineScope, gateStage, gateInput, gateInput2, gateBiometricChip,
                gateMessage, gateBusy, pendingShortcutSecret, pendingShortcutMode, gateReveal,
                gateReveal2, vaultLockTick, bioGate, message)
        }
    }
