/*
 * Renders a six-digit code verification screen and runs the verify and resend requests behind it.
 * VerifyAccountScreen keeps its state in remembered MutableState holders (code, error, banner,
 * verifying, resending) and passes those holders into the private helpers, which write results
 * back so the screen recomposes. A code reaches the field by typing, from the preset argument,
 * from a silent clipboard read on first composition, or through the paste link;
 * extractOtpFromAnyText reduces clipboard text to exactly codeDigits digits. submitCode checks the
 * length, calls verifyOtp on Dispatchers.IO, then completeVerification, then onVerified, while
 * resendCode calls resendConfirmationEmail and reports through the banner or error.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * email is trimmed and lowercased before it is displayed or sent in any call. presetCode only
 * seeds the field, and presetType is passed to verifyOtp unchanged. onBackToSignIn is wired to
 * both the header arrow and the bottom button. onVerified runs only after verifyOtp succeeds and
 * completeVerification returns.
 */
@Composable
fun VerifyAccountScreen(
    modifier: Modifier = Modifier,
    email: String,
    presetCode: String? = null,
    presetType: String? = "signup",
    onBackToSignIn: () -> Unit,
    onVerified: () -> Unit,
) {
    val context = LocalContext.current
    // as? gives null instead of throwing when the service is not a ClipboardManager;
    // tryPasteFromClipboard treats a null manager as nothing to paste.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // submitCode and resendCode launch their coroutines in this scope, so those coroutines are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keeps only digits, and at most six, so "12-34 56 7" seeds "123456"; a null preset gives an
    // empty field.
    val presetDigits = presetCode
        ?.filter { it.isDigit() }
        ?.take(6)
        .orEmpty()
    // The caret is placed after the seeded digits. remember has no key, so a different presetCode
    // arriving after first composition does not replace what is already in the field.
    val code = remember { mutableStateOf(TextFieldValue(presetDigits, TextRange(presetDigits.length))) }
    // error and banner are independent, so either, both or neither may show. error is cleared on
    // every edit, paste, submit and resend, while banner is only ever overwritten, never cleared.
    val error = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    // While either flag is true, the verify button, the paste link and the resend link are
    // disabled.
    val verifying = remember { mutableStateOf(false) }
    val resending = remember { mutableStateOf(false) }
    // Attached to the Box around the code field and used only for the first-composition autofocus.
    val requester = remember { FocusRequester() }

    val cleanEmail = email.trim().lowercase()
    // The cell count, the maximum input length and the length that submitCode and
    // extractOtpFromAnyText require all come from this one value.
    val codeDigits = 6

    // Runs once when the screen enters composition. The clipboard read here is silent, so a code
    // found on the clipboard fills the field without showing a banner.
    LaunchedEffect(Unit) {
        val pasted = tryPasteFromClipboard(
            manager = clipboardManager,
            codeDigits = codeDigits,
            context = context,
            code = code,
            error = error,
            banner = banner,
            silent = true
        )
        // Focus is requested only when nothing was pasted and the preset did not already fill all
        // six cells. runCatching swallows any throw from requestFocus.
        if (!pasted && code.value.text.length < codeDigits) {
            runCatching { requester.requestFocus() }
        }
    }

    LiquidGlassBackground(modifier = modifier.fillMaxSize()) {
        // Read here so the trailing spacer at the end of the scroll content can use it.
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Insets are applied before the padding and the scroll modifier, so the header starts
        // below the status bar and the whole column scrolls when the height is too small.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.size(14.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                GlassIconButtonSmall(onClick = onBackToSignIn) { BackArrowIcon() }
                Spacer(Modifier.size(12.dp))
                Text(
                    text = stringResource(R.string.auth_verify_title),
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.size(10.dp))

            // Green notice surface, shown whenever banner holds text: clipboard applied, code
            // resent or verification succeeded.
            banner.value?.let { message ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF1B6C3E).copy(alpha = 0.28f),
                    contentColor = Color(0xFFD4F3E0),
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp
                    )
                }
                Spacer(Modifier.size(12.dp))
            }

            // Red surface for the error text. While error is set, every code cell below also gets
            // the red border.
            error.value?.let { message ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF5B1625).copy(alpha = 0.28f),
                    contentColor = Color(0xFFFFD2DC),
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp
                    )
                }
                Spacer(Modifier.size(12.dp))
            }

            // Main card holding the subtitle, the code cells, the paste and email links, the
            // verify button and the resend link, spaced 14 dp apart.
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                contentPadding = PaddingValues(14.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The subtitle is formatted with the cleaned address, so it shows exactly what
                    // the backend calls receive.
                    Text(
                        text = stringResource(R.string.auth_verify_subtitle, cleanEmail),
                        color = Color.White.copy(alpha = 0.86f),
                        fontSize = 13.sp,
                        lineHeight = 17.sp
                    )

                    Spacer(Modifier.size(2.dp))

                    // Keyboard Done on the field calls submitCode directly. It relies on
                    // submitCode's own length check rather than on ctaEnabled.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(requester),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The real input is a single BasicTextField whose text and cursor are
                        // transparent. Its decorationBox draws six cells instead, so all typing
                        // goes to one field while the digits appear split across boxes. Each edit
                        // keeps only digits, truncates to codeDigits, forces the caret to the end
                        // and clears the error. For example, typing or pasting "12a34567" stores
                        // "123456".
                        androidx.compose.foundation.text.BasicTextField(
                            value = code.value,
                            onValueChange = { incoming ->
                                val filtered = incoming.text.filter { it.isDigit() }.take(codeDigits)
                                code.value = incoming.copy(
                                    text = filtered,
                                    selection = TextRange(filtered.length)
                                )
                                error.value = null
                            },
                            modifier = Modifier.fillMaxSize(),
                            textStyle = TextStyle(
                                color = Color.Transparent,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 0.sp,
                                textAlign = TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = {
                                submitCode(
                                    codeDigits = codeDigits,
                                    context = context,
                                    scope = scope,
                                    code = code,
                                    error = error,
                                    verifying = verifying,
                                    cleanEmail = cleanEmail,
                                    presetType = presetType,
                                    banner = banner,
                                    onVerified = onVerified
                                )
                            }),
                            singleLine = true,
                            cursorBrush = SolidColor(Color.Transparent),
                            decorationBox = {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // One cell per expected digit; cells beyond the entered text
                                    // stay empty.
                                    for (index in 0 until codeDigits) {
                                        val text = code.value.text
                                        // getOrNull gives an empty string for positions that have
                                        // not been typed yet.
                                        val digit = text.getOrNull(index)?.toString() ?: ""
                                        // Every write to code puts the caret at the end, so cursor
                                        // equals the text length and the active cell is the first
                                        // empty one. With all six digits filled, cursor is 6 and
                                        // no cell is active.
                                        val cursor = code.value.selection.start
                                        // The cell at the cursor, or the next empty cell, is highlighted
                                        val isActive = cursor == index || (cursor == 0 && index == 0 && text.isEmpty()) || (index == text.length && text.length < codeDigits)
                                        // Priority order: error red beats filled blue, which beats
                                        // active green. For example, with "12" entered and no
                                        // error, cells 0–1 are blue, cell 2 is green and cells 3–5
                                        // are faint white.
                                        val border = when {
                                            error.value != null -> Color(0xFFFF6B8B)
                                            digit.isNotBlank() -> Color(0xFF66A9FF)
                                            isActive -> Color(0xFF49FF88)
                                            else -> Color.White.copy(alpha = 0.22f)
                                        }
                                        // weight(1f) splits the row width equally among the six
                                        // cells.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .heightIn(min = 44.dp)
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(Color.White.copy(alpha = 0.07f))
                                                .border(BorderStroke(1.3.dp, border), RoundedCornerShape(10.dp)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            if (digit.isNotBlank()) {
                                                Text(
                                                    text = digit,
                                                    color = Color.White,
                                                    fontSize = 18.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    textAlign = TextAlign.Center
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Manual, non-silent paste. A match fills the field and shows the
                        // clipboard-applied banner; no match leaves the field and both messages
                        // untouched.
                        Text(
                            text = stringResource(R.string.auth_verify_paste_clipboard),
                            modifier = Modifier
                                .weight(1f)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = !verifying.value && !resending.value,
                                    onClick = {
                                        tryPasteFromClipboard(
                                            manager = clipboardManager,
                                            codeDigits = codeDigits,
                                            context = context,
                                            code = code,
                                            error = error,
                                            banner = banner,
                                            silent = false
                                        )
                                    }
                                )
                                .padding(vertical = 6.dp),
                            color = Color(0xFF8CC1FF),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )

                        // Opens an email app. Unlike the other links, it is not disabled while a
                        // request is running.
                        Text(
                            text = stringResource(R.string.auth_verify_open_email),
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = { openEmailApp(context) }
                                )
                                .padding(vertical = 6.dp),
                            color = Color.White.copy(alpha = 0.78f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }

                    Spacer(Modifier.size(2.dp))

                    // Every writer stores only digits, so this count equals the text length. The
                    // verify button is enabled only at exactly six digits with no request running.
                    val digitCount = code.value.text.filter { it.isDigit() }.length
                    val ctaEnabled = digitCount == codeDigits && !verifying.value && !resending.value
                    // The disabled state is shown by dimming the same green to 45% alpha.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 46.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (ctaEnabled) Color(0xFF49FF88) else Color(0xFF49FF88).copy(alpha = 0.45f)
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = ctaEnabled,
                                onClick = {
                                    submitCode(
                                        codeDigits = codeDigits,
                                        context = context,
                                        scope = scope,
                                        code = code,
                                        error = error,
                                        verifying = verifying,
                                        cleanEmail = cleanEmail,
                                        presetType = presetType,
                                        banner = banner,
                                        onVerified = onVerified
                                    )
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label switches to the in-progress string while verifying is true.
                        Text(
                            text = if (verifying.value) {
                                stringResource(R.string.auth_verify_verifying)
                            } else {
                                stringResource(R.string.auth_verify_cta)
                            },
                            color = Color(0xFF00180A),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Resend is blocked while either request runs, and both the label color
                        // and the click handling reflect that.
                        val resendEnabled = !resending.value && !verifying.value
                        Text(
                            text = if (resending.value) {
                                stringResource(R.string.auth_verify_resending)
                            } else {
                                stringResource(R.string.auth_verify_resend)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = resendEnabled,
                                    onClick = {
                                        resendCode(
                                            scope = scope,
                                            resending = resending,
                                            error = error,
                                            cleanEmail = cleanEmail,
                                            context = context,
                                            banner = banner
                                        )
                                    }
                                )
                                .padding(vertical = 6.dp),
                            color = if (resendEnabled) Color(0xFF8CC1FF) else Color.White.copy(alpha = 0.45f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            Spacer(Modifier.size(14.dp))

            // Secondary button that leaves through the same onBackToSignIn callback as the header
            // arrow; no state is reset here.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBackToSignIn
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.auth_verify_back_to_signin),
                    color = Color.White.copy(alpha = 0.88f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Adds a gap equal to the navigation-bar bottom inset at the end of the scrolling
            // content, on top of the insets padding already applied to the Column. coerceAtLeast
            // keeps the size non-negative.
            Spacer(Modifier.size(bottomInset.coerceAtLeast(0.dp)))
        }
    }
}

/**
 * Reads the first clip item's text and fills the field only when extractOtpFromAnyText finds
 * exactly codeDigits digits, replacing anything already typed. It returns false with no state
 * change when there is no manager, the read throws, the clip is empty, the item has no text or no
 * code is found. URL scanning is off here, so only the plain-digit rules apply: "Your code is 482
 * 913" fills "482913".
 */
private fun tryPasteFromClipboard(
    manager: ClipboardManager?,
    codeDigits: Int,
    context: Context,
    code: MutableState<TextFieldValue>,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    silent: Boolean,
): Boolean {
    if (manager == null) return false
    // primaryClip is read inside runCatching, so an exception from the clipboard service counts as
    // nothing to paste.
    val clip = runCatching { manager.primaryClip }.getOrNull() ?: return false
    if (clip.itemCount <= 0) return false
    val candidate = runCatching { clip.getItemAt(0)?.text?.toString() }.getOrNull() ?: return false
    val otp = extractOtpFromAnyText(candidate, includeUrlScan = false, codeDigits = codeDigits) ?: return false
    // The caret goes to the end to keep the same invariant as onValueChange.
    code.value = code.value.copy(text = otp, selection = TextRange(otp.length))
    error.value = null
    // The first-composition call passes silent = true, so only the user's tap on the paste link
    // shows the banner.
    if (!silent) {
        banner.value = context.getString(R.string.auth_verify_clipboard_applied)
    }
    return true
}

/**
 * Tries to open an email app's main screen. If that startActivity throws, it falls back to a
 * chooser over apps that handle an empty mailto: SENDTO intent, and any failure there is ignored.
 */
private fun openEmailApp(context: Context) {
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_APP_EMAIL)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // NEW_TASK is added because LocalContext is not required to be an Activity. isSuccess is false
    // only when startActivity threw.
    val launched = runCatching { context.startActivity(intent) }.isSuccess
    if (!launched) {
        val fallback = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        runCatching {
            context.startActivity(
                Intent.createChooser(fallback, context.getString(R.string.auth_verify_open_email))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/**
 * Shared by the verify button and keyboard Done. Anything other than exactly codeDigits digits
 * gets the invalid-code message before any network work. Otherwise it sets verifying and launches
 * the request, so the button disables on the next recomposition.
 */
private fun submitCode(
    codeDigits: Int,
    context: Context,
    scope: CoroutineScope,
    code: MutableState<TextFieldValue>,
    error: MutableState<String?>,
    verifying: MutableState<Boolean>,
    cleanEmail: String,
    presetType: String?,
    banner: MutableState<String?>,
    onVerified: () -> Unit,
) {
    val digits = code.value.text.filter { it.isDigit() }
    if (digits.length != codeDigits) {
        error.value = context.getString(R.string.auth_verify_code_invalid)
        return
    }
    error.value = null
    verifying.value = true

    // The coroutine runs in the screen scope's own context; only the blocking verifyOtp call moves
    // to Dispatchers.IO.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                verifyOtp(cleanEmail, digits, presetType)
            }
        }.onSuccess { session ->
            withContext(Dispatchers.IO + NonCancellable) {
                // NonCancellable lets completeVerification finish with the returned session even
                // if the scope is cancelled mid-call, for example because the screen left
                // composition.
                completeVerification(context, session)
            }
            // State is written back in the scope's context, and onVerified is then invoked
            // explicitly on Dispatchers.Main.
            verifying.value = false
            banner.value = context.getString(R.string.auth_verify_success)
            withContext(Dispatchers.Main) { onVerified() }
        }.onFailure { err ->
            verifying.value = false
            // A null or blank exception message falls back to the invalid-code string.
            val msg = err.message.orEmpty().ifBlank { context.getString(R.string.auth_verify_code_invalid) }
            // Messages mentioning invalid, expired, otp or token, in any case, are replaced by the
            // localized invalid-code text. "Token has expired" becomes that string, while "Network
            // unreachable" is shown as is.
            error.value = when {
                msg.containsAny("invalid", "expired", "otp", "token") -> context.getString(R.string.auth_verify_code_invalid)
                else -> msg
            }
        }
    }
}

/**
 * Clears the error, marks resending and calls resendConfirmationEmail on Dispatchers.IO. Success
 * posts the resent banner; failure shows the exception message, or the sign-in-failed string when
 * the message is null.
 */
private fun resendCode(
    scope: CoroutineScope,
    resending: MutableState<Boolean>,
    error: MutableState<String?>,
    cleanEmail: String,
    context: Context,
    banner: MutableState<String?>,
) {
    resending.value = true
    error.value = null
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                resendConfirmationEmail(cleanEmail)
            }
        }
        // Cleared before either outcome is reported, so the resend link re-enables whether the
        // call succeeded or failed.
        resending.value = false
        result.onSuccess {
            banner.value = context.getString(R.string.auth_verify_resent)
        }.onFailure { err ->
            error.value = err.message ?: context.getString(R.string.auth_signin_failed)
        }
    }
}

/**
 * A 36 dp circular, translucent clickable surface that centers whatever content it is given.
 */
@Composable
private fun GlassIconButtonSmall(onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.08f),
        contentColor = Color.White
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { content() }
    }
}

/**
 * True when any needle occurs in the receiver, ignoring case by default; with no needles it
 * returns false.
 */
private fun String.containsAny(vararg needles: String, ignoreCase: Boolean = true): Boolean {
    return needles.any { contains(it, ignoreCase = ignoreCase) }
}

// Pulls a numeric one-time code out of plain text or out of a link's code/token parameters.
fun extractOtpFromAnyText(raw: String, includeUrlScan: Boolean = true, codeDigits: Int = 6): String? {
    // Attempts run in order: a query or fragment parameter (only when includeUrlScan is true),
    // then all digits in the text if they total codeDigits, then the first standalone run of
    // codeDigits digits. Leading and trailing whitespace is trimmed first.
    val text = raw.trim()
    val queryValueRegex = Regex("""[?&#](?:token|code|otp|confirmation_token|recovery_token|verification_code|verificationToken|recoveryCode|resetToken|reset_code|verifyToken|auth_code)=([A-Za-z0-9_\-]+)""")

    if (includeUrlScan) {
        // Only the first matching parameter is checked. Its digits are kept when they number
        // exactly codeDigits, so "?code=ab12cd34ef56" yields "123456"; otherwise scanning falls
        // through to the next step.
        queryValueRegex.find(text)?.groupValues?.getOrNull(1)?.let { candidate ->
            val digits = candidate.filter(Char::isDigit)
            if (digits.length == codeDigits) return digits
            if (candidate.matches(Regex("""[A-Za-z0-9_\-]{6,64}"""))) {
                if (candidate.filter(Char::isDigit).length == codeDigits) return candidate.filter(Char::isDigit)
            }
        }

        val fragment = text.substringAfter('#', "")
        if (fragment.isNotBlank()) {
            queryValueRegex.find("#$fragment")?.groupValues?.getOrNull(1)?.let { candidate ->
                val digits = candidate.filter(Char::isDigit)
                if (digits.length == codeDigits) return digits
            }
        }
    }

    // Joins every digit in the text, so "Your code: 12 34 56" yields "123456".
    val plainDigits = text.filter(Char::isDigit)
    if (plainDigits.length == codeDigits) return plainDigits

    val digitsOnly = text.replace(Regex("""\s+"""), "").filter(Char::isDigit)
    if (digitsOnly.length == codeDigits) return digitsOnly

    // With more digits than needed, the first run of exactly codeDigits digits in the text wins.
    // "Code 123456, ref 789" returns "123456", and "ref 12 code 345678" returns "345678"; a phone
    // number alone returns null. Fewer digits than needed returns null.
    if (digitsOnly.length > codeDigits) {
        // The lookarounds require the run to be bounded by non-digits, and the search runs on the
        // original text. So "12 34 56 7" (seven digits, never six in a row) returns null, while
        // "1234567 or 654321" returns "654321".
        val pattern = Regex("(?<!\\d)\\d{$codeDigits}(?!\\d)")
        return pattern.find(text)?.value
    }
    return null
}
