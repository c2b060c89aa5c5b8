/*
 * Lists three scan modes: quick, full and selective.
 */
package com.veldevan.privacypro.ui.liquidglass

internal enum class ScanMode { Quick, Full, Selective }
