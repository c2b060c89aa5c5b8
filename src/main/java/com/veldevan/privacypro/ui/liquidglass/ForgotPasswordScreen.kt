/*
 * Walks the user through a three-step password reset. The e-mail step asks the backend to send a
 * reset code. The code step turns that code into a recovery session. The password step uses the
 * session to set the new password. All steps share remembered states for the fields, the busy flag
 * and the message line. Each network call goes through the local run helper, and the stage changes
 * only inside a run block after its call returns, so a failed call leaves the user on the same
 * step.
 */
package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.supabase.SupabaseSession
import kotlinx.coroutines.launch

/** The shortest new password this screen accepts. */
private const val MIN_NEW_PASSWORD_LENGTH = 6

/**
 * Forgot password, in the [FpStage] steps: the e-mail to send the reset code to, the code from
 * that mail (or from a recovery link: [presetEmail] and [presetCode]), then the new password.
 * [onDone] gets the note to show on the sign-in screen.
 */
@Composable
fun ForgotPasswordScreen(
    modifier: Modifier = Modifier,
    presetEmail: String = "",
    presetCode: String = "",
    onBack: () -> Unit,
    onDone: (String) -> Unit,
) {
    // Click handlers and coroutines read strings through this context, since stringResource can
    // only be called during composition.
    val context = LocalContext.current
    // This scope is tied to the composition, so it is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // A recovery link already carries the code, so it starts on the code step.
    val stage = remember { mutableStateOf(if (presetEmail.isNotBlank() && presetCode.isNotBlank()) FpStage.CODE else FpStage.EMAIL) }
    // Remembered without keys, so the preset values only seed the fields; a later change to
    // presetEmail or presetCode does not reach them.
    val email = remember { mutableStateOf(presetEmail) }
    val code = remember { mutableStateOf(presetCode) }
    // Both password fields start empty and are compared on the last step.
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // The recovery session opened by the code; it only authorizes the password change.
    val recovery = remember { mutableStateOf<SupabaseSession?>(null) }
    // While busy is true, every button and the back link are disabled, so a second request cannot
    // start until the first ends.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    // Shared wrapper for every backend call. It sets busy, clears the old message and launches the
    // block. Any exception is caught, and its message is shown; the generic sign-in failure string
    // is used instead when that message is null or blank. For example, an exception with message
    // "" shows auth_signin_failed.
    fun run(block: suspend () -> Unit) {
        busy.value = true
        message.value = null
        scope.launch {
            runCatching { block() }.onFailure { e ->
                message.value = e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.auth_signin_failed)
            }
            // Runs after both success and failure, because runCatching has already swallowed the
            // exception.
            busy.value = false
        }
    }

    // setPassword picks the headings: the password step gets the set-password title and subtitle,
    // and the e-mail and code steps share the reset ones.
    LiquidGlassBackground(modifier = modifier) {
        val setPassword = stage.value == FpStage.PASSWORD
        AuthPage(
            title = stringResource(if (setPassword) R.string.auth_setpw_title else R.string.auth_reset_title),
            subtitle = stringResource(if (setPassword) R.string.auth_setpw_subtitle else R.string.auth_reset_subtitle),
            card = {
                when (stage.value) {
                    // A blank e-mail is rejected locally: the message is set directly, without
                    // run, so busy never changes and no request is sent.
                    FpStage.EMAIL -> {
                        AuthField(email, stringResource(R.string.auth_reset_email_hint), keyboardType = KeyboardType.Email)
                        AuthButton(
                            text = stringResource(if (busy.value) R.string.auth_reset_sending else R.string.auth_reset_cta),
                            enabled = !busy.value,
                            primary = true,
                            onClick = {
                                if (email.value.isBlank()) {
                                    message.value = context.getString(R.string.auth_reset_email_required)
                                } else {
                                    run {
                                        // The e-mail is trimmed here and again on the code step
                                        // and on resend, so the same address is used in every
                                        // call.
                                        sendPasswordResetEmail(email.value.trim())
                                        stage.value = FpStage.CODE
                                        // run cleared the message before the call, so this sent
                                        // note is the only one shown once the code step opens.
                                        message.value = context.getString(R.string.auth_reset_sent)
                                    }
                                }
                            },
                        )
                    }
                    FpStage.CODE -> {
                        // The code field may hold pasted text; the button pulls the digits out of
                        // it before verifying.
                        AuthField(code, stringResource(R.string.auth_reset_code_hint), keyboardType = KeyboardType.Number)
                        AuthButton(
                            text = stringResource(if (busy.value) R.string.auth_verify_verifying else R.string.auth_verify_cta),
                            enabled = !busy.value,
                            primary = true,
                            onClick = {
                                val digits = extractOtpFromAnyText(code.value)
                                if (digits == null) {
                                    // Shown when no code can be found in the field, without
                                    // contacting the backend.
                                    message.value = context.getString(R.string.auth_verify_code_invalid)
                                } else {
                                    run {
                                        // The "recovery" verification returns the session that the
                                        // password step needs; the stage moves on only after this
                                        // call succeeds.
                                        recovery.value = verifyOtp(email.value.trim(), digits, "recovery")
                                        stage.value = FpStage.PASSWORD
                                    }
                                }
                            },
                        )
                        // Resending keeps the user on the code step and leaves the typed code in
                        // place.
                        AuthButton(
                            text = stringResource(R.string.auth_reset_resend_cta),
                            enabled = !busy.value,
                            onClick = {
                                run {
                                    // Uses the same trimmed e-mail as the first send.
                                    resendPasswordResetEmail(email.value.trim())
                                    message.value = context.getString(R.string.auth_reset_sent)
                                }
                            },
                        )
                    }
                    FpStage.PASSWORD -> {
                        // Both fields use the password keyboard and are checked only when the
                        // button is pressed.
                        AuthField(newPassword, stringResource(R.string.auth_setpw_hint), keyboardType = KeyboardType.Password)
                        AuthField(confirmPassword, stringResource(R.string.auth_setpw_confirm_hint), keyboardType = KeyboardType.Password)
                        AuthButton(
                            text = stringResource(if (busy.value) R.string.auth_setpw_updating else R.string.auth_setpw_cta),
                            enabled = !busy.value,
                            primary = true,
                            onClick = {
                                val problem = when {
                                    // The checks run in order, and the first match wins. For
                                    // example, "abc" with confirmation "abd" reports too short,
                                    // not mismatch, because length 3 < 6.
                                    newPassword.value.isEmpty() -> R.string.auth_setpw_required
                                    newPassword.value.length < MIN_NEW_PASSWORD_LENGTH -> R.string.auth_setpw_too_short
                                    newPassword.value != confirmPassword.value -> R.string.auth_setpw_mismatch
                                    else -> null
                                }
                                val session = recovery.value
                                if (problem != null || session == null) {
                                    // When the fields are valid but there is no recovery session,
                                    // the invalid-code message is shown instead of calling the
                                    // backend.
                                    message.value = context.getString(problem ?: R.string.auth_verify_code_invalid)
                                } else {
                                    run {
                                        // The password change is authorized only by the recovery
                                        // session from the code step.
                                        updatePassword(session, newPassword.value)
                                        // The recovery session is not kept: the user signs in
                                        // with the new password.
                                        recovery.value = null
                                        // Reached only when updatePassword returns without
                                        // throwing, so the caller never receives the success note
                                        // after a failure.
                                        onDone(context.getString(R.string.auth_setpw_success))
                                    }
                                }
                            },
                        )
                    }
                }
            },
        ) {
            // Whatever run or a check left in message shows below the card on every step.
            message.value?.let {
                Text(text = it, color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp, lineHeight = 16.sp)
            }
            // The back link is also disabled while a call runs.
            Text(
                text = stringResource(R.string.auth_reset_back),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(enabled = !busy.value, onClick = onBack)
                    .padding(8.dp),
            )
        }
    }
}
