package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableFloatState

/**
 * Runs for 3.8 s in 30 ms steps, so at 1,900 ms progress is 0.5 × 0.82 = 0.41.
 */
suspend fun runDefsInstallAnim(defsInstallProgress: MutableFloatState) {
    // First phase fills the progress up to 82%.
    val start = System.currentTimeMillis()
    val duration = 3_800L
    while (true) {
        val now = System.currentTimeMillis()
        val t = ((now - start).coerceAtMost(duration)).toFloat() / duration.toFloat()
        defsInstallProgress.floatValue = (t * 0.82f).coerceIn(0f, 0.82f)
        if (t >= 1f) break
        kotlinx.coroutines.delay(30)
    }
}
