/*
 * Invokes the supplied verification callback once, directly, adding no other work.
 */
package com.veldevan.privacypro.ui.liquidglass

internal fun notifyVerified(onVerified: () -> Unit) {
    onVerified()
}
