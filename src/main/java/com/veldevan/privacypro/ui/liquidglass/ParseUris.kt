/*
 * Reads the pasted text once, at call time, and returns the list parseMultilineUris builds from
 * it.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.otp.parseMultilineUris

private suspend fun parseUris(pasteText: MutableState<String>): List<String> {
    return parseMultilineUris(pasteText.value)
}
