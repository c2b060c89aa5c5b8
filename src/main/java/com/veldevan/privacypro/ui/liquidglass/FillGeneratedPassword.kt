/*
 * Copies a pending generated password into the password field when a new entry is being created.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

private suspend fun fillGeneratedPassword(
    passwordBeingEdited: VaultPasswordEntry?,
    pwGenUseInNextNew: MutableState<Boolean>,
    pwGenPending: MutableState<String>,
    password: MutableState<String>
){
    // All four tests must hold, so a password the user has already typed is never overwritten.
    if (passwordBeingEdited == null && pwGenUseInNextNew.value && pwGenPending.value
            .isNotBlank() && password.value.isBlank()
    ) {
        // Neither the pending value nor the flag is reset here.
        password.value = pwGenPending.value
    }
}
