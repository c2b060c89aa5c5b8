/*
 * Maps BiometricPrompt results onto vault gate state. A successful scan marks the gate session
 * passed, binds the vault lock to the current user, and moves bioGate and gateStage to Passed. An
 * error counts either as a cancel or as a failure, and its text goes to gateMessage.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.vault.VaultGateSession
import com.veldevan.privacypro.data.vault.bindVaultLockToCurrentUser

internal class VaultBiometricCallback(
    private val context: Context,
    private val bioGate: MutableState<BioGateResult>,
    private val gateStage: MutableState<VaultGateStage>,
    private val message: MutableState<String?>,
    private val gateMessage: MutableState<String?>,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        VaultGateSession.pass()
        bindVaultLockToCurrentUser(context)
        bioGate.value = BioGateResult.Passed
        gateStage.value = VaultGateStage.Passed
        message.value = context.getString(R.string.vault_biometric_verifying)
    }

    /**
     * The three cancel codes become Denied with a fixed canceled message. Any other code becomes
     * Failed carrying the system text. When that text is blank, gateMessage falls back to
     * vault_biometric_error_unsupported; for example, an empty errString shows that string.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
            -> {
                bioGate.value = BioGateResult.Denied
                gateMessage.value = context.getString(R.string.vault_biometric_canceled)
            }
            else -> {
                bioGate.value = BioGateResult.Failed(errString.toString())
                gateMessage.value = errString.toString().ifBlank {
                    context.getString(R.string.vault_biometric_error_unsupported)
                }
            }
        }
    }
}
