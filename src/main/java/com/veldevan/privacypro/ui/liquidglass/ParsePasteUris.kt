/*
 * Reads the state's current pasted text once and returns the list of strings that
 * parseMultilineUris produces from it.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState

import com.veldevan.privacypro.data.otp.parseMultilineUris

fun parsePasteUris(pasteText: MutableState<String>): List<String> = parseMultilineUris(pasteText.value)
