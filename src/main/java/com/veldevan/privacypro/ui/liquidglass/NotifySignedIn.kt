package com.veldevan.privacypro.ui.liquidglass

/** Tells the host that sign-in has finished. */
internal fun notifySignedIn(onSignedIn: () -> Unit) {
    // The callback runs at once on the caller's thread; its exceptions propagate.
    onSignedIn()
}
