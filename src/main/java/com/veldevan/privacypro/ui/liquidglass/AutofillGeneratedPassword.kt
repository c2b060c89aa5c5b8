package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.vault.VaultPasswordEntry

/** املأ كلمة المرور تلقائياً من مولّد المحفظة عند إضافة إدخال جديد. */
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
