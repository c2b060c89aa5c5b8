/*
 * Wraps a call to submitCreate in a () -> Unit object that holds the Context, scope and gate
 * MutableState holders, so each invocation reads and writes their current shared values.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaultSubmitCreateAction(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val gateInput: MutableState<String>,
    private val gateInputConfirm: MutableState<String>,
    private val gateBiometricChip: MutableState<Boolean>,
    private val gateStage: MutableState<VaultGateStage>,
    private val gateMessage: MutableState<String>,
    private val gateBusy: MutableState<Boolean>,
    private val pendingPin: MutableState<String>,
    private val gateReveal: MutableState<Boolean>,
    private val gateRevealConfirm: MutableState<Boolean>,
    private val vaultLockTick: MutableState<Long>,
    private val bioGate: MutableState<BioGateResult>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and several share a type, such as the String and Boolean
        // states, so a swapped pair would still compile; keep this order matched to submitCreate.
        submitCreate(
            context, coroutineScope, gateInput, gateInputConfirm, gateBiometricChip, gateStage, gateMessage, gateBusy,
            pendingPin, gateReveal, gateRevealConfirm, vaultLockTick, bioGate, message,
        )
    }
}
