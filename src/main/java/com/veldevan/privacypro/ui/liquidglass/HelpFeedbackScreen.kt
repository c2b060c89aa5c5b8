/*
 * Builds the help and support screens. HelpFeedbackScreen shows two rows: one hands live chat to
 * the caller, and the other opens FeedbackSheet by setting showFeedbackSheet. The sheet collects
 * name, e-mail, category, subject and message, and sends them with supabaseSubmitFeedback. It then
 * passes the result, with its loading, success and error states, to handleFeedbackSubmit.
 * LiveChatScreen hosts a WebView of the chat page; LiveChatWebViewClient updates the loading and
 * failed flags that choose the status line above the view.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.veldevan.privacypro.BuildConfig
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.premium.currentAuthEmail
import com.veldevan.privacypro.data.supabase.supabaseSubmitFeedback
import kotlinx.coroutines.launch

/** The feedback categories: the value sent to the backend and its chip label. */
private val FeedbackCategories = listOf(
    "general" to R.string.feedback_category_general,
    "bug" to R.string.feedback_category_bug,
    "feature" to R.string.feedback_category_feature,
    "question" to R.string.feedback_category_question,
)

/**
 * Help & feedback: live chat with the team, or a written message sent to the backend from the
 * feedback sheet (open at once when [openFeedbackOnStart]).
 */
@Composable
fun HelpFeedbackScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOpenLiveChat: () -> Unit,
    openFeedbackOnStart: Boolean = false,
) {
    // Starts closed on every new entry to the screen; the flag from the caller is applied by the
    // effect below.
    val showFeedbackSheet = remember { mutableStateOf(false) }
    // Keyed on openFeedbackOnStart, so the effect runs again, with the same state, whenever the
    // caller's flag changes.
    LaunchedEffect(openFeedbackOnStart) { showFeedbackOnStart(openFeedbackOnStart, showFeedbackSheet) }

    // The page subtitle is the feedback intro text, shown under the title.
    GlassPage(title = stringResource(R.string.screen_help_feedback), subtitle = stringResource(R.string.feedback_intro), onBack = onBack, modifier = modifier) {
        // The live chat row does not navigate itself; it calls onOpenLiveChat, and the trailing
        // text only labels the action.
        GlassRow(stringResource(R.string.feedback_live_chat_title), stringResource(R.string.feedback_live_chat_subtitle), Icons.Rounded.Chat, onOpenLiveChat) {
            Text(stringResource(R.string.feedback_live_chat_action), color = GlassAccent, fontSize = 12.sp)
        }
        // This row only flips the state; the sheet itself is composed outside GlassPage below.
        GlassRow(stringResource(R.string.feedback_title), stringResource(R.string.feedback_or_message), Icons.Rounded.Feedback, { showFeedbackSheet.value = true })
    }
    // Closing the sheet removes it from composition, which drops its remembered fields, so each
    // opening starts with a fresh form.
    if (showFeedbackSheet.value) FeedbackSheet(onDismiss = { showFeedbackSheet.value = false })
}

/** The feedback form; a sent message shows "sent" and the sheet closes by itself. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeedbackSheet(onDismiss: () -> Unit) {
    // ctx is used both to prefill the e-mail and for the backend call.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open fully rather than stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val name = remember { mutableStateOf("") }
    // Prefilled with the signed-in account's e-mail; this becomes "" when there is none.
    val email = remember { mutableStateOf(currentAuthEmail(ctx) ?: "") }
    // The first category, "general", is selected by default.
    val category = remember { mutableStateOf(FeedbackCategories.first().first) }
    val subject = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Loading, success and error are set together by handleFeedbackSubmit after each send.
    val loading = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Dismissing the sheet calls the screen's onDismiss, which hides it.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.feedback_title), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.feedback_name_label)) }, placeholder = { Text(stringResource(R.string.feedback_name)) }, singleLine = true)
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.feedback_email_label)) }, placeholder = { Text(stringResource(R.string.feedback_email)) }, singleLine = true)
            Text(stringResource(R.string.feedback_category), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip compares its value with the selected one, so exactly one chip is
                // selected at a time.
                FeedbackCategories.forEach { (value, label) ->
                    FilterChip(selected = category.value == value, onClick = { category.value = value }, label = { Text(stringResource(label), fontSize = 12.sp) })
                }
            }
            OutlinedTextField(subject.value, { subject.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.feedback_subject_label)) }, placeholder = { Text(stringResource(R.string.feedback_subject)) }, singleLine = true)
            OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth().height(120.dp), label = { Text(stringResource(R.string.feedback_message_label)) }, placeholder = { Text(stringResource(R.string.feedback_message)) })
            // An empty or blank error draws nothing; a new send clears it first.
            if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFFF6B6B), fontSize = 12.sp)
            // Enabled only while no send is running, nothing has been sent yet and the message is
            // not blank. Other fields may stay empty; for example, a message of "   " keeps the
            // button disabled.
            Button(
                onClick = {
                    loading.value = true
                    error.value = ""
                    scope.launch {
                        // All text fields are trimmed before sending; category goes as its backend
                        // value, such as "bug".
                        val result = supabaseSubmitFeedback(ctx, name.value.trim(), email.value.trim(), category.value, subject.value.trim(), message.value.trim())
                        // This lambda never resets loading itself; every outcome, including
                        // failure, is handled by handleFeedbackSubmit.
                        handleFeedbackSubmit(result, scope, ctx, loading, success, onDismiss, error)
                    }
                },
                enabled = !loading.value && !success.value && message.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Once success is set, the label stays "sent", since success is checked before
                // loading.
                Text(
                    stringResource(
                        when {
                            success.value -> R.string.action_sent
                            loading.value -> R.string.action_sending
                            else -> R.string.action_send
                        },
                    ),
                )
            }
        }
    }
}

/**
 * Live chat with the support team in a WebView at BuildConfig.LIVE_CHAT_URL; a failed load offers
 * a retry.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LiveChatScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    // Starts true because the WebView factory begins loading as soon as it runs.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Keyed on Unit, so the effect starts once per entry into composition; its disposal result
    // comes from LiveChatWebViewDisposer, which gets the view reference.
    DisposableEffect(Unit) { LiveChatWebViewDisposer(webViewRef, this) }

    GlassPage(title = stringResource(R.string.live_chat_title), subtitle = stringResource(R.string.live_chat_subtitle), onBack = onBack, modifier = modifier) {
        // The failure block is checked before loading, so it wins when both flags are true.
        when {
            failed.value -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.live_chat_failed), color = Color.White.copy(alpha = 0.8f))
                // Clears the failure and marks loading before reloading the same view; if no view
                // has been created yet, only the flags change.
                Button(onClick = {
                    failed.value = false
                    loading.value = true
                    webViewRef.value?.loadUrl(BuildConfig.LIVE_CHAT_URL)
                }) { Text(stringResource(R.string.live_chat_retry)) }
            }
            // Shown until the client clears loading or sets failed.
            loading.value -> Text(stringResource(R.string.live_chat_connecting), color = Color.White.copy(alpha = 0.7f))
        }
        // The WebView stays composed under the status lines even after a failure, so retry reuses
        // the same instance.
        Box(Modifier.fillMaxWidth().height(520.dp)) {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(520.dp),
                factory = { c ->
                    WebView(c).apply {
                        // JavaScript and DOM storage are enabled for the chat page.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // The client gets the same two states that choose the status text above.
                        webViewClient = LiveChatWebViewClient(loading, failed)
                        loadUrl(BuildConfig.LIVE_CHAT_URL)
                        // The reference is stored for the retry button and the disposer.
                        webViewRef.value = this
                    }
                },
            )
        }
    }
}
