package com.veldevan.privacypro

import android.content.Intent
import com.facebook.CallbackManager
import java.lang.ref.WeakReference

/**
 * Keeps a weak reference to the currently published [CallbackManager] and forwards
 * activity results to it.
 */
object FacebookCallbackForwarder {

    @Volatile
    private var ref: WeakReference<CallbackManager?> = WeakReference(null)

    fun publish(manager: CallbackManager) {
        ref = WeakReference(manager)
    }

    fun clear(manager: CallbackManager) {
        // Identity check, so a caller clearing an older manager never drops one published after
        // it.
        if (ref.get() === manager) {
            ref = WeakReference(null)
        }
    }

    /**
     * @return true if this event was handled by the published callback manager.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false once the manager has been cleared or garbage-collected.
        val manager = ref.get() ?: return false
        return manager.onActivityResult(requestCode, resultCode, data)
    }
}
