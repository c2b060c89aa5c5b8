/*
 * Shows the stored one-time-password accounts with live codes, and lets the user add, paste,
 * import, export, copy and remove them. AuthenticatorScreen holds all the state: the sorted
 * account snapshot, which panel is open, the manual form fields, the paste card and a clock value
 * that a loop refreshes on each second boundary. Every change goes through a data-layer call and
 * then reloads the snapshot with loadSorted, since nothing here observes the store. OtpAccountCard
 * derives the code and countdown from the shared clock value, and IssuerLogo fetches a favicon off
 * the main thread with fetchLogo. exportAccountsToUri writes the CSV to a document the user
 * created.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.otp.OtpAccount
import com.veldevan.privacypro.data.otp.addOtpUri
import com.veldevan.privacypro.data.otp.buildOtpUri
import com.veldevan.privacypro.data.otp.exportAccountsFilename
import com.veldevan.privacypro.data.otp.generateTotp
import com.veldevan.privacypro.data.otp.issuerLogoUrl
import com.veldevan.privacypro.data.otp.loadOtpAccounts
import com.veldevan.privacypro.data.otp.removeOtpAccount
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** An authenticator the import picker names: its logo, its name and how to export from it. */
internal enum class OtpImportSource(val logo: Int, val title: Int, val instructions: Int) {
    GOOGLE(R.drawable.auth_logo_google_authenticator, R.string.auth_competitor_google, R.string.auth_instructions_google),
    MICROSOFT(R.drawable.auth_logo_microsoft, R.string.auth_competitor_microsoft, R.string.auth_instructions_microsoft),
    AUTHY(R.drawable.auth_logo_authy, R.string.auth_competitor_authy, R.string.auth_instructions_authy),
    ONE_PASSWORD(R.drawable.auth_logo_1password, R.string.auth_competitor_1password, R.string.auth_instructions_1password),
    BITWARDEN(R.drawable.auth_logo_bitwarden, R.string.auth_competitor_bitwarden, R.string.auth_instructions_bitwarden),
    AEGIS(R.drawable.auth_logo_aegis, R.string.auth_competitor_aegis, R.string.auth_instructions_aegis),
    TWO_FAS(R.drawable.auth_logo_2fas, R.string.auth_competitor_2fas, R.string.auth_instructions_2fas),
    OTHER(R.drawable.auth_logo_other, R.string.auth_competitor_other, R.string.auth_instructions_other),
}

/** Which part of the screen sits open over the list: the add form, the import picker or a source's steps. */
private sealed interface AuthPanel {
    data object None : AuthPanel
    data object Add : AuthPanel
    data object Picker : AuthPanel
    data class Instructions(val source: OtpImportSource) : AuthPanel
}

/**
 * Authenticator: the stored OTP accounts with their live codes and the seconds left, copy and
 * remove; add one by hand, paste otpauth URIs, import another authenticator's export file, and
 * export every account as CSV. The repository pushes each change to vault sync itself.
 */
@Composable
fun AuthenticatorScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The stored set has no order of its own; sorting keeps rows still while codes tick.
    val loadSorted = { loadOtpAccounts(context).sortedWith(compareBy({ it.issuer.lowercase() }, { it.label.lowercase() })) }
    // The list is a snapshot, not an observed source. Each add, import, paste and remove below
    // assigns loadSorted() again, and a path that skipped that would leave stale rows.
    var accounts by remember { mutableStateOf(loadSorted()) }
    // Only one panel is open at a time; the pills and cards switch between a panel and None.
    var panel by remember { mutableStateOf<AuthPanel>(AuthPanel.None) }
    // Shared by the pill in the add form and the pill in the picker, so both show the same on
    // state and open the same paste card.
    val pasteUrisVisible = remember { mutableStateOf(false) }
    val pasteText = remember { mutableStateOf("") }
    // The manual form fields live here rather than in AuthPanel.Add. Typed text therefore survives
    // closing and reopening the form, and is cleared only after a successful add.
    val issuer = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    // One clock value serves all rows, so every code and ring on screen is computed from the same
    // instant.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Read once per screen entry because of remember; a flag change shows only the next time the
    // screen is composed anew.
    val expiryWarning = remember { isFeatureEnabled(context, "feature_auth_expiry", true) }

    // Keyed on Unit, so the loop starts once and is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            // Sleeps until the next whole second rather than a flat 1000 ms, so the tick does not
            // drift. At now = 12_345_678 the delay is 1000 - 678 = 322 ms, waking at 12_346_000.
            delay(1000L - now % 1000L)
        }
    }

    // The picker returns null when the user backs out, and then nothing changes.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The panel is closed before the import runs. The list is re-read only after the
            // import call returns, so new rows appear once it has finished.
            panel = AuthPanel.None
            scope.launch {
                importFileSnackbar(snackbarHostState, context, uri)
                accounts = loadSorted()
            }
        }
    }
    // CreateDocument lets the user choose where the CSV goes; the launch input is the suggested
    // file name.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { exportAccountsToUri(snackbarHostState, context, uri) }
    }

    Box(modifier.fillMaxSize()) {
        GlassPage(
            title = stringResource(R.string.screen_authenticator),
            subtitle = null,
            onBack = onBack,
            actions = {
                Pill(stringResource(R.string.auth_add), on = panel == AuthPanel.Add) {
                    panel = if (panel == AuthPanel.Add) AuthPanel.None else AuthPanel.Add
                }
            },
        ) {
            ScanCard(onClick = { panel = if (panel == AuthPanel.Picker) AuthPanel.None else AuthPanel.Picker }) {
                CardTitle(stringResource(R.string.auth_action_import_title))
                CardText(stringResource(R.string.auth_action_import_subtitle))
            }
            ScanCard(onClick = {
                scope.launch {
                    // The check runs before the picker opens, so the user is not asked to create a
                    // file when there is nothing to export. Only a non-empty set reaches
                    // exportAccountsToUri.
                    if (loadExportAccounts(context).isEmpty()) {
                        snackbarHostState.showSnackbar(context.getString(R.string.auth_export_empty))
                    } else {
                        exportLauncher.launch(exportAccountsFilename())
                    }
                }
            }) {
                CardTitle(stringResource(R.string.auth_action_export_title))
                CardText(stringResource(R.string.auth_action_export_subtitle))
            }

            // The panel is copied into a local so the Instructions branch can smart-cast it; a
            // delegated var cannot be smart-cast.
            when (val open = panel) {
                AuthPanel.Add -> ScanCard {
                    CardTitle(stringResource(R.string.auth_sheet_add_title))
                    Pill(stringResource(R.string.auth_picker_paste_title), on = pasteUrisVisible.value) {
                        pasteUrisVisible.value = !pasteUrisVisible.value
                    }
                    CardText(stringResource(R.string.auth_manual_divider))
                    CardTitle(stringResource(R.string.auth_manual_title))
                    AuthField(issuer, R.string.auth_manual_issuer_label, R.string.auth_manual_issuer_placeholder)
                    AuthField(label, R.string.auth_manual_label_label, R.string.auth_manual_label_placeholder)
                    AuthField(secret, R.string.auth_manual_secret_label, R.string.auth_manual_secret_placeholder)
                    Pill(stringResource(R.string.auth_manual_create), on = true) {
                        // Secrets are typed in groups and any case; Base32 wants them joined and upper case.
                        val seed = secret.value.uppercase().filter { it != ' ' }
                        // A secret of only spaces filters to empty, and the tap then does nothing
                        // and shows no message. For example, "abcd efgh" becomes "ABCDEFGH" and
                        // passes.
                        if (seed.isNotBlank()) {
                            // Manual entry is turned into an otpauth URI and stored through
                            // addOtpUri, the same path pasted URIs take.
                            val uri = buildOtpUri(OtpAccount("", issuer.value.trim(), label.value.trim(), seed, 6, 30))
                            scope.launch {
                                // The store write runs on the IO dispatcher; its Boolean decides
                                // both the reset and the message.
                                val added = withContext(Dispatchers.IO) { addOtpUri(context, uri) }
                                // On failure the fields and the panel stay as they are, so the
                                // user can correct the entry.
                                if (added) {
                                    issuer.value = ""; label.value = ""; secret.value = ""
                                    panel = AuthPanel.None
                                    accounts = loadSorted()
                                }
                                snackbarHostState.showSnackbar(
                                    context.getString(if (added) R.string.auth_import_success_one else R.string.auth_import_empty),
                                )
                            }
                        }
                    }
                }
                AuthPanel.Picker -> ScanCard {
                    CardTitle(stringResource(R.string.auth_picker_title))
                    CardText(stringResource(R.string.auth_picker_subtitle))
                    // One row per import source, in the enum's declared order.
                    OtpImportSource.entries.forEach { source ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Image(painterResource(source.logo), contentDescription = null, modifier = Modifier.size(28.dp))
                            Spacer(Modifier.width(10.dp))
                            Pill(stringResource(source.title), on = false) { panel = AuthPanel.Instructions(source) }
                        }
                    }
                    // Any MIME type is accepted, the same as the file pick at the end of the
                    // instructions.
                    Pill(stringResource(R.string.auth_picker_pick_file), on = false) { importLauncher.launch(arrayOf("*/*")) }
                    CardTitle(stringResource(R.string.auth_picker_paste_title))
                    CardText(stringResource(R.string.auth_picker_paste_subtitle))
                    Pill(stringResource(R.string.auth_pick_paste_title), on = pasteUrisVisible.value) {
                        pasteUrisVisible.value = !pasteUrisVisible.value
                    }
                }
                is AuthPanel.Instructions -> ScanCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(open.source.logo), contentDescription = null, modifier = Modifier.size(28.dp))
                        Spacer(Modifier.width(10.dp))
                        CardTitle(stringResource(R.string.auth_instructions_title) + " · " + stringResource(open.source.title))
                    }
                    CardText(stringResource(open.source.instructions))
                    // Only the AUTHY source gets the extra warning text.
                    if (open.source == OtpImportSource.AUTHY) CardText(stringResource(R.string.auth_instructions_authy_warn))
                    // The steps end in a file of any type: exports come as .csv, .json or .txt.
                    Pill(stringResource(R.string.auth_instructions_continue), on = true) { importLauncher.launch(arrayOf("*/*")) }
                }
                // With no panel open, nothing is added to the page.
                AuthPanel.None -> Unit
            }

            // The paste card sits outside the panel switch, so it stays open while the panel
            // changes or closes.
            if (pasteUrisVisible.value) {
                ScanCard {
                    CardTitle(stringResource(R.string.auth_pick_paste_title))
                    CardText(stringResource(R.string.auth_pick_paste_hint))
                    OutlinedTextField(
                        value = pasteText.value,
                        onValueChange = { pasteText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.auth_pick_paste_placeholder)) },
                        minLines = 3,
                    )
                    Pill(stringResource(R.string.auth_pick_paste_cta), on = true) {
                        scope.launch {
                            // The state holders themselves are passed, so the import call can
                            // clear the text and hide the card.
                            importPastedUris(snackbarHostState, context, pasteText, pasteUrisVisible)
                            accounts = loadSorted()
                            // If the import hid the paste card, the panel is closed too; otherwise
                            // the panel stays open for another try.
                            if (!pasteUrisVisible.value) panel = AuthPanel.None
                        }
                    }
                }
            }

            // The empty card sits above the empty list, and its pill opens the add form directly.
            if (accounts.isEmpty()) {
                ScanCard {
                    CardTitle(stringResource(R.string.auth_empty_title))
                    CardText(stringResource(R.string.auth_empty_subtitle))
                    Pill(stringResource(R.string.auth_cta_add_code), on = true) { panel = AuthPanel.Add }
                }
            }
            // Rows recompose on each tick because now changes, and each row's callbacks capture
            // its own account. Copying labels the clip with the issuer. If no clipboard service is
            // returned the copy is skipped, but the copied message still shows.
            accounts.forEach { account ->
                OtpAccountCard(
                    account = account,
                    nowMs = now,
                    expiryWarning = expiryWarning,
                    onCopy = { code ->
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText(account.issuer, code))
                        scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.vault_copied)) }
                    },
                    onRemove = {
                        scope.launch {
                            // Removal by id runs on the IO dispatcher, then the snapshot is
                            // reloaded so the row disappears.
                            withContext(Dispatchers.IO) { removeOtpAccount(context, account.id) }
                            accounts = loadSorted()
                        }
                    },
                )
            }
        }
        // Placed last in the Box so snackbars draw over the page, pinned to the bottom center.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}

/** One labelled text field of the manual form. */
@Composable
private fun AuthField(state: androidx.compose.runtime.MutableState<String>, label: Int, placeholder: Int) {
    // A single-line field that writes straight into the caller's state, so the create button reads
    // the current values when tapped.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
    )
}

/**
 * One account: issuer logo, issuer and account name, the code of this period and a ring with the
 * seconds left; the ring turns red in the last five seconds when the expiry warning is on.
 */
@Composable
private fun OtpAccountCard(
    account: OtpAccount,
    nowMs: Long,
    expiryWarning: Boolean,
    onCopy: (String) -> Unit,
    onRemove: () -> Unit,
) {
    // generateTotp coerces the period the same way, so the ring and the code turn together.
    val period = account.periodSeconds.coerceAtLeast(1)
    // Seconds left run from period down to 1, never 0. At nowMs = 1_000_047_000 the second count
    // 1_000_047 mod 30 is 27, so 30 - 27 = 3 remain.
    val secondsLeft = period - ((nowMs / 1000L) % period).toInt()
    // Derived from nowMs on every recomposition, so the shown code follows the one-second tick.
    val code = generateTotp(account, nowMs)
    // The red ring needs both the feature flag and five seconds or fewer left; otherwise the
    // accent colour is used.
    val ringColor = if (expiryWarning && secondsLeft <= 5) Color(0xFFFF6B6B) else GlassAccent
    ScanCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IssuerLogo(account.issuer)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                CardTitle(account.issuer)
                CardText(account.label)
                Text(
                    // A secret that is not Base32 has no code; the dashes keep the row's shape.
                    text = code ?: "—".repeat(account.digits.coerceIn(6, 8)),
                    color = Color.White.copy(alpha = 0.95f),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Box(contentAlignment = Alignment.Center) {
                // Progress is the fraction of the period left, 3 / 30 = 0.1 in the example above.
                // The ring empties as the code ages and refills at the boundary.
                CircularProgressIndicator(
                    progress = { secondsLeft / period.toFloat() },
                    modifier = Modifier.size(36.dp),
                    color = ringColor,
                    trackColor = Color.White.copy(alpha = 0.1f),
                    strokeWidth = 3.dp,
                )
                // The same count is printed inside the ring, in the ring's colour.
                Text(secondsLeft.toString(), color = ringColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy is offered only when a code exists; Remove is always shown.
            if (code != null) Pill(stringResource(R.string.action_copy), on = false) { onCopy(code) }
            Pill(stringResource(R.string.action_remove), on = false, onClick = onRemove)
        }
    }
}

/**
 * The issuer's favicon from [issuerLogoUrl], over a tile with its first letter that stays when
 * the icon cannot be fetched (no network, unknown issuer).
 */
@Composable
private fun IssuerLogo(issuer: String) {
    // Starts as null so the letter tile shows at once. Because it is keyed on issuer, the fetch
    // restarts if the card gets another issuer, and it is cancelled when the card leaves
    // composition. There is no cache here, so each card that enters composition fetches again.
    val bitmap by produceState<Bitmap?>(null, issuer) {
        // A null URL from issuerLogoUrl skips the network entirely.
        value = withContext(Dispatchers.IO) { issuerLogoUrl(issuer)?.let { fetchLogo(it) } }
    }
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(GlassAccent.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the delegated state can be smart-cast to non-null.
        val logo = bitmap
        if (logo != null) {
            Image(logo.asImageBitmap(), contentDescription = null, modifier = Modifier.size(28.dp))
        } else {
            // An empty issuer gives an empty take(1), leaving a blank tile.
            Text(issuer.take(1).uppercase(), color = GlassAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Downloads one small image; null on any failure, so the letter tile stays. */
private fun fetchLogo(url: String): Bitmap? = runCatching {
    // The cast throws for a URL whose connection is not HTTP; runCatching turns that, like any
    // other exception, into null.
    val connection = URL(url).openConnection() as HttpURLConnection
    // Connect and read are each capped at 4 seconds, so a slow host gives up and leaves the letter
    // tile.
    connection.connectTimeout = 4000
    connection.readTimeout = 4000
    try {
        // Only status 200 is decoded; decodeStream itself yields null for data that is not an
        // image.
        if (connection.responseCode != 200) null else connection.inputStream.use { BitmapFactory.decodeStream(it) }
    } finally {
        // Disconnects on every path, including a thrown exception, before runCatching maps the
        // result.
        connection.disconnect()
    }
}.getOrNull()

/**
 * Writes the CSV of every account to the document the user created and says how many went out;
 * a failed write leaves the message auth_export_error.
 */
private suspend fun exportAccountsToUri(snackbarHostState: SnackbarHostState, context: Context, uri: Uri) {
    // Every step is inside runCatching, so any thrown exception, including the missing stream
    // below, becomes the error message.
    val message = runCatching {
        // The count comes from a separate loadExportAccounts call made before the CSV is built; it
        // is used only for the message.
        val count = loadExportAccounts(context).size
        val csv = exportAccountsCsv(context)
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates the target, so an existing file the user picks is overwritten
            // rather than appended to. A null stream throws through error().
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(csv.toByteArray(Charsets.UTF_8)) }
                ?: error("no output stream")
        }
        // One account gets its own singular string. Any other count goes through the format
        // string; for example, 7 fills auth_export_success_fmt with 7.
        if (count == 1) context.getString(R.string.auth_export_success_one)
        else context.getString(R.string.auth_export_success_fmt, count)
    }.getOrElse { context.getString(R.string.auth_export_error) }
    snackbarHostState.showSnackbar(message)
}
