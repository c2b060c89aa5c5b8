package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableFloatState

/**
 * Continues from 0.82 over 0.9 s, so at 450 ms progress is 0.82 + 0.5 × 0.18 = 0.91.
 */
suspend fun runDefsInstallFinalAnim(defsInstallProgress: MutableFloatState) {
    // Second phase fills the remaining 18%.
    val start = System.currentTimeMillis()
    val duration = 900L
    while (true) {
        val now = System.currentTimeMillis()
        val t = ((now - start).coerceAtMost(duration)).toFloat() / duration.toFloat()
        defsInstallProgress.floatValue = (0.82f + (t * 0.18f)).coerceIn(0f, 1f)
        if (t >= 1f) break
        kotlinx.coroutines.delay(30)
    }
}
