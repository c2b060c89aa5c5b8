/*
 * Names three scan stages: options, running and result.
 */
package com.veldevan.privacypro.ui.liquidglass

internal enum class ScanStage { Options, Running, Result }
