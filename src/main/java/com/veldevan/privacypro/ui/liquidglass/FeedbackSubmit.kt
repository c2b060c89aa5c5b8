package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles the result of a feedback submission: shows success and closes
 * the sheet after a short delay, or shows a retry hint.
 */
fun handleFeedbackSubmit(
    result: Result<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    loading: MutableState<Boolean>,
    success: MutableState<Boolean>,
    onDismiss: () -> Unit,
    error: MutableState<String>,
) {
    // Loading clears on both outcomes, before anything else.
    loading.value = false
    // A failed Result and a false value both count as unsuccessful.
    val ok = result.getOrNull() == true
    if (ok) {
        success.value = true
        scope.launch(Dispatchers.Main) {
            // The success state stays visible for 1.2 seconds before dismissing.
            delay(1200L)
            onDismiss()
        }
    } else {
        error.value = ctx.getString(R.string.action_retry_hint)
    }
}
