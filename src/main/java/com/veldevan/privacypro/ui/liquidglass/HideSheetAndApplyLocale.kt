/*
 * Closes the language sheet, then switches the app locale. hide suspends until the sheet is
 * hidden; only then is the visibility flag cleared and applyAppLocale called with the chosen code.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.locale.applyAppLocale

@OptIn(ExperimentalMaterial3Api::class)
suspend fun hideSheetAndApplyLocale(
    sheetState: SheetState,
    ctx: Context,
    code: String,
    showLanguageSheet: MutableState<Boolean>,
) {
    sheetState.hide()
    showLanguageSheet.value = false
    applyAppLocale(ctx, code)
}
