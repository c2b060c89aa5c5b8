/*
 * Returned from a DisposableEffect, it removes the observer from the owner's lifecycle when the
 * effect is disposed, so the observer must be the instance that was added.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
