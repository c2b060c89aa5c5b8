package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

/** Fills the password from the vault's generator when a new entry is added. */
internal fun autofillGeneratedPassword(
    passwordBeingEdited: VaultPasswordEntry?,
    pwGenUseInNextNew: MutableState<Boolean>,
    pwGenPending: MutableState<String>,
    password: MutableState<String>,
) {
    // Applies only to a new entry with the flag on and a pending value; typed text is never
    // overwritten.
    if (passwordBeingEdited == null && pwGenUseInNextNew.value && pwGenPending.value.isNotBlank()) {
        if (password.value.isBlank()) password.value = pwGenPending.value
    }
}
