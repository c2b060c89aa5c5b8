/*
 * Starts an animated scroll of the chat to its bottom without suspending the caller.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchChatScrollToEnd(scope: CoroutineScope, chatScrollState: ScrollState) {
    scope.launch { chatScrollState.animateScrollTo(chatScrollState.maxValue) }
}
