/*
 * Turns the unlock submission into a reusable no-argument callback. Each invoke calls submitUnlock
 * with the captured context, scope, four fixed settings and ten state holders.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultCloudBackup
import com.veldevan.privacypro.data.vault.VaultLockMode
import kotlinx.coroutines.CoroutineScope

/**
 * lockedOut, hasLock, passwordUnlockRequired and lockMode are stored as plain values and stay as
 * they were when the instance was built. The MutableState arguments, by contrast, let submitUnlock
 * read and write current state.
 */
internal class SubmitUnlockAction(
    private val lockedOut: Boolean,
    private val context: Context,
    private val hasLock: Boolean,
    private val passwordUnlockRequired: Boolean,
    private val lockMode: VaultLockMode,
    private val coroutineScope: CoroutineScope,
    private val gateMessage: MutableState<String?>,
    private val lockoutTick: MutableState<Long>,
    private val cloudBackup: MutableState<VaultCloudBackup?>,
    private val gateInput: MutableState<String>,
    private val gateBusy: MutableState<Boolean>,
    private val bioGate: MutableState<BioGateResult>,
    private val gateStage: MutableState<VaultGateStage>,
    private val vaultLockTick: MutableState<Long>,
    private val message: MutableState<String?>,
    private val gateInput2: MutableState<String>,
) : () -> Unit {
        override fun invoke() {
            submitUnlock(
                lockedOut, context, hasLock, passwordUnlockRequired, lockMode, coroutineScope,
                gateMessage, lockoutTick, cloudBackup, gateInput, gateBusy, bioGate, gateStage,
                vaultLockTick, message, gateInput2)
        }
    }
