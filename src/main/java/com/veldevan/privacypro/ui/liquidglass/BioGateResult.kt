/*
 * Closed set of gate-check outcomes; only Failed carries data, an optional reason that defaults to
 * null.
 */
package com.veldevan.privacypro.ui.liquidglass

internal sealed class BioGateResult {
    data object Checking : BioGateResult()
    data object Denied : BioGateResult()
    data object Passed : BioGateResult()
    data class Failed(val reason: String? = null) : BioGateResult()
    data object Unchecked : BioGateResult()
}
