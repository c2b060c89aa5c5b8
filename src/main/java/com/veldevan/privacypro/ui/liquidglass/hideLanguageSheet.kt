/*
 * Hides the language sheet, clears its visibility flag, then applies the chosen locale code.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.locale.applyAppLocale

@OptIn(ExperimentalMaterial3Api::class)
suspend fun hideLanguageSheet(
    sheetState: SheetState,
    ctx: Context,
    code: String,
    showLanguageSheet: MutableState<Boolean>,
) {
    // Suspends until the hide animation ends; if cancelled, the flag and locale stay unchanged.
    sheetState.hide()
    showLanguageSheet.value = false
    applyAppLocale(ctx, code)
}
