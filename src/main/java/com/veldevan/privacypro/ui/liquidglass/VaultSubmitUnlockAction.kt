/*
 * Wraps a call to submitUnlock in a () -> Unit object that holds its Context, scope, lock settings
 * and gate state holders, which the call reads and updates when invoked.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultCloudBackup
import com.veldevan.privacypro.data.vault.VaultLockMode
import kotlinx.coroutines.CoroutineScope

/**
 * lockedOut, hasLock and lockMode are plain values captured at construction, so submitUnlock sees
 * them as they were then, while the MutableState fields stay live.
 */
internal class VaultSubmitUnlockAction(
    private val lockedOut: Boolean,
    private val context: Context,
    private val hasLock: Boolean,
    private val lockMode: VaultLockMode,
    private val coroutineScope: CoroutineScope,
    private val gateMessage: MutableState<String>,
    private val lockoutTick: MutableState<Long>,
    private val cloudBackup: MutableState<VaultCloudBackup>,
    private val gateInput: MutableState<String>,
    private val gateBusy: MutableState<Boolean>,
    private val bioGate: MutableState<BioGateResult>,
    private val gateStage: MutableState<VaultGateStage>,
    private val vaultLockTick: MutableState<Long>,
    private val message: MutableState<String>,
    private val gateInputConfirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and several share a type, so keep this order matched to
        // submitUnlock's parameter list.
        submitUnlock(
            lockedOut, context, hasLock, lockMode, coroutineScope, gateMessage, lockoutTick,
            cloudBackup, gateInput, gateBusy, bioGate, gateStage,
            vaultLockTick, message, gateInputConfirm,
        )
    }
}
