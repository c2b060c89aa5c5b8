/*
 * Builds the sign-in and sign-up screen, plus the page, field and button pieces that other account
 * screens reuse. AuthScreen holds every piece of form and MFA state as remembered MutableStates
 * and passes them by reference to the sign-in helpers, so whatever those helpers write redraws
 * this screen. There are three ways to start: the e-mail form's submit, Google's activity result,
 * and the Facebook callback registered in a DisposableEffect. Any of them can set the MFA factor
 * id. While that id is set, MfaCodeCard replaces the form, and its verify result goes either to
 * completeSignIn or back into the card as an error with an emptied code.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.app.Activity
import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.veldevan.privacypro.FacebookCallbackForwarder
import com.veldevan.privacypro.R
import kotlinx.coroutines.launch

/**
 * The accent of the account screens: the fill and border of the primary button, and the colour of
 * the forgot-password and mode-switch links.
 */
private val AuthAccent = Color(0xFF49FF88)

/**
 * Sign in or create an account: e-mail and password (plus the full name on sign-up), Google or
 * Facebook. A sign-up whose e-mail must be confirmed goes on through [onNeedVerify]; an account
 * with a second factor gets the MFA code step first. [onRegistered] runs once the session is
 * stored; [message] is the line shown under the form (errors, and notes other screens leave, such
 * as "password updated").
 */
@Composable
fun AuthScreen(
    modifier: Modifier = Modifier,
    onRegistered: () -> Unit,
    onNeedVerify: (String) -> Unit,
    onForgotPassword: (String) -> Unit,
    message: MutableState<String?> = remember { mutableStateOf(null) },
) {
    // Used for strings during validation and errors and for the Google client. The Facebook button
    // also needs it to be an Activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts in sign-in. Switching mode changes the title, subtitle, the name field, the button
    // label and the full-name check in submit.
    val mode = remember { mutableStateOf(AuthMode.SignIn) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val fullName = remember { mutableStateOf("") }
    // Each sign-in path has its own busy flag. The three are combined into anyBusy below.
    val busy = remember { mutableStateOf(false) }
    val googleBusy = remember { mutableStateOf(false) }
    val facebookBusy = remember { mutableStateOf(false) }

    // The MFA code step shows in place of the form while a factor id is set.
    val mfaFactorId = remember { mutableStateOf<String?>(null) }
    // These MFA states are handed to every sign-in path. Verify only proceeds when both the access
    // token and the factor id are set.
    val mfaFriendlyName = remember { mutableStateOf<String?>(null) }
    val mfaAccessToken = remember { mutableStateOf<String?>(null) }
    val mfaChallengeId = remember { mutableStateOf<String?>(null) }
    val mfaCode = remember { mutableStateOf("") }
    val mfaError = remember { mutableStateOf<String?>(null) }
    val mfaBusy = remember { mutableStateOf(false) }

    // Read here because stringResource can only be called during composition. The coroutine in
    // submit gets them as plain strings.
    val errSignInFailed = stringResource(R.string.auth_signin_failed)
    val errSignUpFailed = stringResource(R.string.auth_signup_failed)

    // Google's sign-in activity answers here; the task carries the account and its ID token.
    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        // The result callback is not a coroutine, so the handling is launched in the screen's
        // scope. It receives the MFA states, which is how a Google sign-in can open the code card.
        scope.launch {
            handleGoogleSignIn(
                task, context, scope, googleBusy, mfaBusy, message,
                mfaFactorId, mfaFriendlyName, mfaAccessToken, mfaChallengeId, mfaCode, mfaError,
                onRegistered,
            )
        }
    }

    // Facebook answers through the activity's onActivityResult, which FacebookCallbackForwarder
    // hands to this manager while the screen is shown.
    val fbCallbackManager = remember { CallbackManager.Factory.create() }
    // Keyed on the remembered manager, so registration and publishing run once while the screen
    // stays composed. The returned FacebookCallbackDisposable is what runs when the screen leaves.
    DisposableEffect(fbCallbackManager) {
        LoginManager.getInstance().registerCallback(
            fbCallbackManager,
            FacebookLoginCallback(
                scope, facebookBusy, mfaFactorId, mfaFriendlyName, mfaAccessToken, mfaChallengeId,
                mfaCode, mfaError, onRegistered, context, mfaBusy, message,
            ),
        )
        FacebookCallbackForwarder.publish(fbCallbackManager)
        FacebookCallbackDisposable(fbCallbackManager, this)
    }

    // While any one path is in flight, the form button, both social buttons and both links are
    // disabled, so a second sign-in cannot start. The MFA card uses mfaBusy instead.
    val anyBusy = busy.value || googleBusy.value || facebookBusy.value
    val signUp = mode.value == AuthMode.SignUp

    // A local function so that the button can pass it as ::submit. It reads the current state
    // values on each call.
    fun submit() {
        // Only the e-mail is trimmed. The password is checked with isEmpty, so a password of
        // spaces passes and is sent as typed.
        val trimmedEmail = email.value.trim()
        // Checked here so a plain slip never costs a round trip.
        val problem = when {
            // The checks run in order and the first one wins. For example, e-mail "   " with
            // password "x" trims to empty and gives the credentials message, not the
            // invalid-e-mail one.
            trimmedEmail.isEmpty() || password.value.isEmpty() -> R.string.auth_creds_required
            !Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches() -> R.string.auth_email_invalid
            // Only on sign-up. A name of only spaces counts as missing.
            signUp && fullName.value.isBlank() -> R.string.auth_full_name_required
            else -> null
        }
        if (problem != null) {
            message.value = context.getString(problem)
            return
        }
        // The old line is cleared before the request, and busy switches the button label to its
        // in-progress text.
        message.value = null
        busy.value = true
        scope.launch {
            runCatching {
                submitRegistration(
                    mode, trimmedEmail, password, fullName,
                    mfaFactorId, mfaFriendlyName, mfaAccessToken, mfaChallengeId, mfaCode, mfaError,
                    busy, scope, onRegistered, context, mfaBusy, errSignInFailed, errSignUpFailed,
                    onNeedVerify, message,
                )
            }.onFailure { e ->
                // Only the MFA factor lookup can get here (the sign-in itself reports through
                // message already).
                busy.value = false
                // When the exception has no usable text, the generic sign-in failure is shown.
                message.value = e.message?.takeIf { it.isNotBlank() } ?: errSignInFailed
            }
        }
    }

    LiquidGlassBackground(modifier = modifier) {
        // While a factor id is set, the code card is drawn and the early return below skips the
        // form entirely.
        if (mfaFactorId.value != null) {
            MfaCodeCard(
                friendlyName = mfaFriendlyName.value,
                code = mfaCode,
                error = mfaError.value,
                busy = mfaBusy.value,
                onVerify = {
                    val token = mfaAccessToken.value ?: return@MfaCodeCard
                    val factorId = mfaFactorId.value ?: return@MfaCodeCard
                    mfaBusy.value = true
                    mfaError.value = null
                    scope.launch {
                        // On failure the code is emptied, so the verify button stays disabled
                        // until six new digits are typed.
                        verifyMfaOutcome(token, factorId, mfaChallengeId, mfaCode)
                            .onSuccess { session ->
                                completeSignIn(
                                    scope, onRegistered, context, mfaFactorId, mfaFriendlyName, mfaAccessToken,
                                    mfaChallengeId, mfaCode, mfaBusy, mfaError, session,
                                )
                            }
                            .onFailure {
                                mfaBusy.value = false
                                mfaCode.value = ""
                                mfaError.value = context.getString(R.string.auth_mfa_failed)
                            }
                    }
                },
                onCancel = {
                    // The aal1 session is dropped: the account is not signed in without its code.
                    mfaFactorId.value = null
                    mfaAccessToken.value = null
                    mfaChallengeId.value = null
                    mfaCode.value = ""
                    mfaError.value = null
                },
            )
            return@LiquidGlassBackground
        }
        // The form goes into the page's glass card. The message, the social buttons and the mode
        // switch follow the card.
        AuthPage(
            title = stringResource(if (signUp) R.string.auth_create_account else R.string.auth_welcome_back),
            subtitle = stringResource(if (signUp) R.string.auth_signup_subtitle else R.string.auth_signin_subtitle),
            card = {
                if (signUp) {
                    // Shown only on sign-up. Switching mode does not clear this field or the
                    // others.
                    AuthField(fullName, stringResource(R.string.auth_full_name))
                }
                AuthField(email, stringResource(R.string.auth_email), keyboardType = KeyboardType.Email)
                AuthField(password, stringResource(R.string.auth_password), keyboardType = KeyboardType.Password)
                if (!signUp) {
                    // The link hands over the current e-mail, trimmed and possibly empty.
                    Text(
                        text = stringResource(R.string.auth_forgot_password),
                        color = AuthAccent.copy(alpha = 0.9f),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .align(Alignment.End)
                            .clickable(enabled = !anyBusy) { onForgotPassword(email.value.trim()) }
                            .padding(4.dp),
                    )
                }
                AuthButton(
                    text = stringResource(
                        when {
                            // The busy states are checked first, so the in-progress label wins
                            // over the plain one.
                            busy.value && signUp -> R.string.auth_creating
                            busy.value -> R.string.auth_signing_in
                            signUp -> R.string.auth_sign_up
                            else -> R.string.auth_sign_in
                        },
                    ),
                    enabled = !anyBusy,
                    primary = true,
                    onClick = ::submit,
                )
            },
        ) {
            // Errors from validation or sign-in, and notes other screens left, appear here under
            // the card.
            message.value?.let {
                Text(text = it, color = Color.White.copy(alpha = 0.78f), fontSize = 12.sp, lineHeight = 16.sp)
            }

            Text(
                text = stringResource(R.string.auth_or),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // Asks Google for an ID token for the web client id stored in resources, plus the
            // e-mail. The answer arrives in googleLauncher.
            AuthButton(
                text = stringResource(R.string.auth_google),
                icon = R.drawable.auth_logo_google,
                enabled = !anyBusy,
                onClick = {
                    message.value = null
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    googleLauncher.launch(GoogleSignIn.getClient(context, options).signInIntent)
                },
            )
            // This button sets no busy flag itself. If the context is not an Activity, the tap
            // does nothing.
            AuthButton(
                text = stringResource(R.string.auth_facebook),
                icon = R.drawable.auth_logo_facebook,
                enabled = !anyBusy,
                onClick = {
                    message.value = null
                    (context as? Activity)?.let { activity ->
                        // The Activity form of logIn answers through onActivityResult, which the
                        // forwarder passes to fbCallbackManager.
                        LoginManager.getInstance().logIn(activity, listOf("email", "public_profile"))
                    }
                },
            )

            Text(
                text = stringResource(if (signUp) R.string.auth_have_account else R.string.auth_no_account),
                color = AuthAccent.copy(alpha = 0.92f),
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(enabled = !anyBusy) {
                        // Flipping the mode clears the message but keeps what was typed.
                        mode.value = if (signUp) AuthMode.SignIn else AuthMode.SignUp
                        message.value = null
                    }
                    .padding(8.dp),
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * The second step of a sign-in on an account with a TOTP factor: the authenticator's code, shown in
 * place of the form (a dialog with a text field never settles under Robolectric).
 */
@Composable
private fun MfaCodeCard(
    friendlyName: String?,
    code: MutableState<String>,
    error: String?,
    busy: Boolean,
    onVerify: () -> Unit,
    onCancel: () -> Unit,
) {
    // Back works as Cancel, except while a verification runs, just as the Cancel button is
    // disabled then.
    BackHandler(enabled = !busy, onBack = onCancel)
    // listOfNotNull drops a missing friendly name, so the " · " separator only appears when there
    // is one.
    AuthPage(
        title = stringResource(R.string.auth_mfa_title),
        subtitle = listOfNotNull(stringResource(R.string.auth_mfa_subtitle), friendlyName).joinToString(" · "),
        card = {
            OutlinedTextField(
                value = code.value,
                onValueChange = { v -> code.value = v.filter { it.isDigit() }.take(6) },
                label = { Text(stringResource(R.string.auth_mfa_code_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 12.sp) }
            AuthButton(
                text = stringResource(if (busy) R.string.auth_mfa_verifying else R.string.auth_mfa_verify),
                enabled = !busy && code.value.length == 6,
                primary = true,
                onClick = onVerify,
            )
            AuthButton(text = stringResource(R.string.auth_mfa_cancel), enabled = !busy, onClick = onCancel)
        },
    )
}

/**
 * The page of the account screens: a scrolling column below the status bar with [title],
 * [subtitle] and a glass card holding [card]; [below] follows the card.
 */
@Composable
internal fun AuthPage(
    title: String,
    subtitle: String,
    card: @Composable ColumnScope.() -> Unit,
    below: @Composable ColumnScope.() -> Unit = {},
) {
    // The status-bar inset and page padding sit inside the scrolled content, so they scroll along
    // with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = title, color = Color.White.copy(alpha = 0.95f), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(text = subtitle, color = Color.White.copy(alpha = 0.62f), fontSize = 13.sp, lineHeight = 18.sp)
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            contentPadding = PaddingValues(16.dp),
        ) {
            // The card gets its own ColumnScope, which is what lets the forgot-password link align
            // itself to the end.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = card)
        }
        below()
    }
}

/** A labelled single-line field of the account screens; a password field hides its text. */
@Composable
internal fun AuthField(
    state: MutableState<String>,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Only a Password keyboard type hides the text. An Email or Text field shows its value
    // plainly.
    val hidden = keyboardType == KeyboardType.Password
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A full-width glass button of the account screens; [primary] gets the accent fill. */
@Composable
internal fun AuthButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    primary: Boolean = false,
    icon: Int? = null,
) {
    // A non-primary button uses white at lower alpha for its fill and border.
    val accent = if (primary) AuthAccent else Color.White
    // The clip comes before the background and clickable, so both the fill and the ripple follow
    // the rounded corners. A disabled button ignores taps and dims its text to half alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(accent.copy(alpha = if (primary) 0.16f else 0.06f))
            .border(1.dp, accent.copy(alpha = if (primary) 0.44f else 0.16f), RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description, and an 8 dp gap separates it
        // from the label.
        if (icon != null) {
            Image(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
        }
        Text(
            text = text,
            color = accent.copy(alpha = if (enabled) 0.96f else 0.5f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
