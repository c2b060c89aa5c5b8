/*
 * Wraps the master-password-for-PIN submission as a () -> Unit. Invoking it forwards a lockout
 * flag, a context, a scope and ten state holders to submitMasterForPin in a fixed order.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultCloudShortcutMode
import kotlinx.coroutines.CoroutineScope

/**
 * lockedOut is a plain Boolean read once at construction, unlike the state holders. An instance
 * keeps the flag it was built with, so a changed lockout only takes effect through a new instance.
 */
internal class SubmitMasterForPinAction(
    private val lockedOut: Boolean,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val gateMessage: MutableState<String?>,
    private val lockoutTick: MutableState<Long>,
    private val gateInput: MutableState<String>,
    private val pendingShortcutSecret: MutableState<String?>,
    private val pendingShortcutMode: MutableState<VaultCloudShortcutMode?>,
    private val gateStage: MutableState<VaultGateStage>,
    private val gateBusy: MutableState<Boolean>,
    private val vaultLockTick: MutableState<Long>,
    private val bioGate: MutableState<BioGateResult>,
    private val message: MutableState<String?>,
) : () -> Unit {
        override fun invoke() {
            submitMasterForPin(
                lockedOut, context, coroutineScope, gateMessage, lockoutTick, gateInput,
                pendingShortcutSecret, pendingShortcutMode, gateStage, gateBusy, vaultLockTick,
                bioGate, message)
        }
    }
