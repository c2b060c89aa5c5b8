/*
 * Holds one transaction's display text and preformatted amount, plus a composable that draws its
 * icon.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.Composable

internal data class TxItem(
    val title: String,
    val subtitle: String,
    val amount: String,
    val icon: @Composable () -> Unit,
)
