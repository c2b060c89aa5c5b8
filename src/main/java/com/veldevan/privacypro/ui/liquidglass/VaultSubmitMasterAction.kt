/*
 * Wraps a call to submitMasterForPin in a () -> Unit object that holds its Context, scope and gate
 * state holders, which the call reads and updates when invoked.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * lockedOut is a plain Boolean fixed when the instance is built, unlike the MutableState fields,
 * so a changed value only reaches submitMasterForPin through a new instance.
 */
internal class VaultSubmitMasterAction(
    private val lockedOut: Boolean,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val gateMessage: MutableState<String>,
    private val lockoutTick: MutableState<Long>,
    private val gateInput: MutableState<String>,
    private val pendingPin: MutableState<String>,
    private val gateStage: MutableState<VaultGateStage>,
    private val gateBusy: MutableState<Boolean>,
    private val vaultLockTick: MutableState<Long>,
    private val bioGate: MutableState<BioGateResult>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        submitMasterForPin(
            lockedOut, context, coroutineScope, gateMessage, lockoutTick, gateInput, pendingPin,
            gateStage, gateBusy, vaultLockTick, bioGate, message,
        )
    }
}
