/*
 * Brings data into the vault and writes it out again, with one picker launcher per flow. A picked
 * password file is parsed by importVaultFile into four pieces of preview state; nothing is saved
 * until ImportPreviewCard's continue merges the entries into a freshly loaded snapshot, saves it
 * and refreshes the shared snapshot. Per-category imports skip the preview and refresh the
 * snapshot right after importVaultCategory. Exports first check the in-memory snapshot for
 * entries, then launch the CreateDocument launcher that matches the category's MIME type, and
 * exportCategoryToUri does the writing. Because picker results arrive later in callbacks,
 * pendingImport and pendingExport must be set before each launch.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.veldevan.privacypro.R
import com.veldevan.privacypro.data.premium.vaultPasswordLimit
import com.veldevan.privacypro.data.vault.InstalledBrowser
import com.veldevan.privacypro.data.vault.InstalledPasswordManager
import com.veldevan.privacypro.data.vault.VaultDataCategory
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addressesExportFileName
import com.veldevan.privacypro.data.vault.bankCardsExportFileName
import com.veldevan.privacypro.data.vault.detectInstalledBrowsers
import com.veldevan.privacypro.data.vault.detectInstalledPasswordManagers
import com.veldevan.privacypro.data.vault.filesExportFileName
import com.veldevan.privacypro.data.vault.launchAppPackage
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.mergePasswordsIntoSnapshot
import com.veldevan.privacypro.data.vault.passkeysExportFileName
import com.veldevan.privacypro.data.vault.passwordsExportFileName
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The categories of the import and export lists, in the order the page shows them. */
private val VaultCategoryRows = listOf(
    VaultCategoryRow(VaultDataCategory.Passwords, Icons.Rounded.Key, Color(0xFF49FF88), R.string.vault_cat_passwords, R.string.vault_cat_passwords_sub),
    VaultCategoryRow(VaultDataCategory.BankCards, Icons.Rounded.CreditCard, Color(0xFF5AC8FA), R.string.vault_cat_cards, R.string.vault_cat_cards_sub),
    VaultCategoryRow(VaultDataCategory.Addresses, Icons.Rounded.Place, Color(0xFFFFB74D), R.string.vault_cat_addresses, R.string.vault_cat_addresses_sub),
    VaultCategoryRow(VaultDataCategory.Passkeys, Icons.Rounded.Fingerprint, Color(0xFFB388FF), R.string.vault_cat_passkeys, R.string.vault_cat_passkeys_sub),
    VaultCategoryRow(VaultDataCategory.Files, Icons.Rounded.FolderZip, Color(0xFFFF8A80), R.string.vault_cat_files, R.string.vault_cat_files_sub),
)

/** The preview shows this many of the file's passwords; the rest are counted in one line. */
private const val PREVIEW_ROWS = 5

/** Which app's export steps sit open on the page. */
private sealed interface DataPanel {
    /**
     * No export steps are open; choosing a password file also returns the page to this state.
     */
    data object None : DataPanel
    /**
     * Holds the chosen browser so its card can show that browser's label and instructions.
     */
    data class Browser(val browser: InstalledBrowser) : DataPanel
    /**
     * Holds the chosen manager for its instructions, their format arguments and whether its app
     * can be opened.
     */
    data class Manager(val manager: InstalledPasswordManager) : DataPanel
}

/** The vault's import and export page: per category, from a file, and from other apps. */
@Composable
internal fun VaultDataPage(
    snapshot: MutableState<VaultSnapshot>,
    message: MutableState<String?>,
    onOpenUpgrade: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The import helpers report through a snackbar host and wait for each message, so the page keeps its own.
    val snackbarHostState = remember { SnackbarHostState() }
    // These four states are kept as separate holders because importVaultFile fills them and
    // clearVaultImportPreview resets them as one group; remember keeps them across recompositions
    // of this page.
    val previewItems = remember { mutableStateOf<List<VaultPasswordEntry>>(emptyList()) }
    val previewAdded = remember { mutableIntStateOf(0) }
    val previewSkipped = remember { mutableIntStateOf(0) }
    val previewVisible = remember { mutableStateOf(false) }
    // Only one app's steps can be open at a time, so tapping another browser or manager replaces
    // the open card.
    var panel by remember { mutableStateOf<DataPanel>(DataPanel.None) }
    // The category picker's callback reads this when the document comes back, so the category row
    // sets it just before it launches the picker.
    var pendingImport by remember { mutableStateOf(VaultDataCategory.Passwords) }
    // The export callbacks read this after the document is created, so each export row sets it
    // before it launches a launcher.
    var pendingExport by remember { mutableStateOf(VaultDataCategory.Passwords) }
    var limitDialog by remember { mutableStateOf(false) }
    // Detected once when the page is first composed; remember has no key, so apps installed while
    // the page is open are not listed.
    val browsers = remember { detectInstalledBrowsers(context) }
    val managers = remember { detectInstalledPasswordManagers(context) }
    // Int.MAX_VALUE means no limit, and the quota line below is hidden in that case.
    val passwordLimit = remember { vaultPasswordLimit(context) }

    // The uri is null when the user cancels the picker, and then nothing changes.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Closes any open steps card so the preview that follows takes its place.
            panel = DataPanel.None
            // Only fills the preview state; the vault is written later, when the user continues
            // from the preview.
            scope.launch { importVaultFile(snackbarHostState, context, uri, previewItems, previewAdded, previewSkipped, previewVisible) }
        }
    }
    val categoryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                // Category imports go straight in, with no preview step; importVaultCategory
                // reports through the page's snackbar host.
                importVaultCategory(snackbarHostState, context, pendingImport, uri)
                // Reloads the shared snapshot so counts, the quota line and the export emptiness
                // checks see the new entries.
                refreshSnapshot(context, snapshot)
            }
        }
    }
    // CreateDocument takes its type when built, so there is one launcher per kind of export file.
    val exportLaunchers = listOf("text/csv", "application/json", "application/zip").associateWith { mime ->
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
            if (uri != null) scope.launch { message.value = exportCategoryToUri(context, pendingExport, uri) }
        }
    }

    // Passwords stop at the plan's limit: a full vault gets the upgrade dialog instead of the picker.
    val openPasswordImport: (() -> Unit) -> Unit = { open ->
        if (snapshot.value.passwords.size >= passwordLimit) limitDialog = true else open()
    }
    // The picker accepts any type because the file's content decides how it is read; the limit
    // check runs before the picker opens.
    val pickPasswordFile = { openPasswordImport { fileLauncher.launch(arrayOf("*/*")) } }

    Box(Modifier.fillMaxSize()) {
        GlassPage(
            title = stringResource(R.string.vault_import_title),
            subtitle = stringResource(R.string.vault_import_subtitle),
            onBack = onBack,
        ) {
            ScanCard {
                CardTitle(stringResource(R.string.vault_import_from_file_title))
                CardText(stringResource(R.string.vault_import_from_file_subtitle))
                // Shows the used count against the plan's cap, for example 12 of 50, only when
                // there is a finite cap.
                if (passwordLimit != Int.MAX_VALUE) {
                    CardText(stringResource(R.string.vault_password_quota_fmt, snapshot.value.passwords.size, passwordLimit))
                }
                // Opens the same limit-checked picker that the browser and manager steps use.
                Pill(stringResource(R.string.vault_import_from_file_btn), on = true, onClick = pickPasswordFile)
            }

            if (previewVisible.value) {
                ImportPreviewCard(
                    items = previewItems.value,
                    added = previewAdded.intValue,
                    skipped = previewSkipped.intValue,
                    onCancel = { clearVaultImportPreview(previewVisible, previewAdded, previewSkipped, previewItems) },
                    onContinue = {
                        scope.launch {
                            // Read before the save because clearVaultImportPreview sets the count
                            // to 0 before the message is built.
                            val added = previewAdded.intValue
                            // Loading and saving touch storage, so they run off the main thread.
                            withContext(Dispatchers.IO) {
                                // Merges into a snapshot loaded from storage at this moment, not
                                // into the on-screen one, and passes the full preview list, not
                                // only the rows shown.
                                saveMergedVault(context, mergePasswordsIntoSnapshot(loadVaultSnapshot(context), previewItems.value))
                            }
                            // The shared snapshot is refreshed only after the save has finished,
                            // so the page shows what was stored.
                            refreshSnapshot(context, snapshot)
                            clearVaultImportPreview(previewVisible, previewAdded, previewSkipped, previewItems)
                            // Exactly one added entry takes the singular string; any other count,
                            // for example 7, fills the plural format.
                            message.value = if (added == 1) context.getString(R.string.vault_import_success_one)
                            else context.getString(R.string.vault_import_success_fmt, added)
                        }
                    },
                )
            }

            GlassSectionTitle(stringResource(R.string.vault_import_from_browsers_title))
            // With no browser detected, a card explains this in place of an empty list.
            if (browsers.isEmpty()) {
                ScanCard {
                    CardTitle(stringResource(R.string.vault_import_from_browsers_empty_title))
                    CardText(stringResource(R.string.vault_import_from_browsers_empty_subtitle))
                }
            }
            // Each tap replaces the open panel with this browser's steps.
            browsers.forEach { browser ->
                AppRow(browser.label, null, painterResource(browser.logoRes)) { panel = DataPanel.Browser(browser) }
            }
            (panel as? DataPanel.Browser)?.let { open ->
                ScanCard {
                    // The steps card repeats the chosen app's name after the shared title.
                    CardTitle(stringResource(R.string.vault_browser_instructions_title) + " · " + open.browser.label)
                    CardText(stringResource(open.browser.instructionsRes))
                    // Leads to the same limit-checked password-file picker, so a browser's export
                    // file also goes through the preview.
                    Pill(stringResource(R.string.vault_browser_continue), on = true, onClick = pickPasswordFile)
                }
            }

            GlassSectionTitle(stringResource(R.string.vault_import_from_managers_title))
            // Unlike the browsers, managers have no card for an empty list; only this text shows.
            CardText(stringResource(R.string.vault_import_from_managers_subtitle))
            managers.forEach { manager ->
                val icon = remember(manager.packageName) { manager.icon?.toBitmap(96, 96)?.asImageBitmap() }
                AppRow(
                    manager.label,
                    stringResource(R.string.vault_pm_row_subtitle),
                    icon?.let { BitmapPainter(it) },
                ) { panel = DataPanel.Manager(manager) }
            }
            (panel as? DataPanel.Manager)?.let { open ->
                ScanCard {
                    CardTitle(stringResource(R.string.vault_pm_instructions_title) + " · " + open.manager.label)
                    // The manager's instruction string is formatted with its own arguments spread
                    // into the format placeholders.
                    CardText(context.getString(open.manager.instructionsRes, *open.manager.instructionsArgs.toTypedArray()))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The open-app pill appears only for managers whose app can be launched
                        // from here.
                        if (open.manager.canOpenApp) {
                            Pill(stringResource(R.string.vault_pm_open_app), on = false) {
                                // Launches the manager app so the user can export from it, then
                                // return and continue.
                                launchAppPackage(context, open.manager.packageName)
                            }
                        }
                        // Continue leads to the shared limit-checked picker, so the manager's file
                        // also goes through the preview.
                        Pill(stringResource(R.string.vault_browser_continue), on = true, onClick = pickPasswordFile)
                    }
                }
            }

            GlassSectionTitle(stringResource(R.string.vault_cat_title_import))
            CardText(stringResource(R.string.vault_cat_subtitle_import))
            // Import rows use the same order as the export rows below; only Passwords goes through
            // the plan limit, and every other category opens the picker at once.
            VaultCategoryRows.forEach { row ->
                GlassRow(stringResource(row.titleRes), stringResource(row.subtitleRes), row.icon, accent = row.accent, onClick = {
                    val open = {
                        pendingImport = row.category
                        categoryLauncher.launch(arrayOf("*/*"))
                    }
                    if (row.category == VaultDataCategory.Passwords) openPasswordImport(open) else open()
                })
            }

            GlassSectionTitle(stringResource(R.string.vault_cat_title_export))
            CardText(stringResource(R.string.vault_cat_subtitle_export))
            // An export row first checks the in-memory snapshot; an empty category shows a message
            // and opens no picker. For example, Passkeys with entries sets pendingExport and
            // launches the application/json launcher with the passkeys file name.
            VaultCategoryRows.forEach { row ->
                GlassRow(stringResource(row.titleRes), stringResource(row.subtitleRes), row.icon, accent = row.accent, onClick = {
                    val (mime, fileName) = exportFileOf(row.category)
                    if (categorySize(snapshot.value, row.category) == 0) {
                        message.value = context.getString(R.string.vault_export_empty)
                    } else {
                        pendingExport = row.category
                        // getValue throws when the MIME has no launcher, so the types in
                        // exportFileOf must match the three launcher keys.
                        exportLaunchers.getValue(mime).launch(fileName)
                    }
                })
            }
        }
        // Drawn inside the Box after the page, so snackbars sit over the page at its bottom edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }

    // Both dismissing and upgrading clear the flag; upgrading then hands off to the caller.
    if (limitDialog) {
        PasswordLimitDialog(onDismiss = { limitDialog = false }, onOpenUpgrade = {
            limitDialog = false
            onOpenUpgrade()
        })
    }
}

/** The file's passwords before they are saved: what will be added, what is skipped, continue or cancel. */
@Composable
private fun ImportPreviewCard(
    items: List<VaultPasswordEntry>,
    added: Int,
    skipped: Int,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
) {
    // Drawn as selected so it stands out from the other cards.
    ScanCard(selected = true) {
        CardTitle(stringResource(R.string.vault_import_preview_title))
        CardText(stringResource(R.string.vault_import_preview_subtitle))
        // Added is the count that continue will save; skipped entries are counted separately, and
        // that line only appears when there are any.
        CardText(stringResource(R.string.vault_import_preview_summary, added))
        if (skipped > 0) CardText(stringResource(R.string.vault_import_preview_duplicates, skipped))
        // Lists at most PREVIEW_ROWS entries, each showing only its non-blank title and username,
        // for example Mail · ann.
        items.take(PREVIEW_ROWS).forEach { entry ->
            CardText(
                stringResource(R.string.vault_import_preview_type_password) + " · " +
                    listOf(entry.title, entry.username).filter { it.isNotBlank() }.joinToString(" · "),
            )
        }
        // With 8 entries, 5 are listed and this line counts the other 3.
        if (items.size > PREVIEW_ROWS) CardText(stringResource(R.string.vault_import_preview_more, items.size - PREVIEW_ROWS))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill(stringResource(R.string.vault_import_preview_cancel), on = false, onClick = onCancel)
            // Continue is hidden when nothing would be added, so a file of only skipped entries
            // can only be cancelled.
            if (added > 0) Pill(stringResource(R.string.vault_import_preview_continue), on = true, onClick = onContinue)
        }
    }
}

/** One detected browser or password manager: its logo, its name, and a tap that opens its steps. */
@Composable
private fun AppRow(label: String, subtitle: String?, logo: Painter?, onClick: () -> Unit) {
    // The whole card is the tap target that opens the app's steps.
    ScanCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Without a logo the spacer is left out too, so the name starts at the card's edge.
            if (logo != null) {
                Image(logo, contentDescription = null, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(10.dp))
            }
            Column {
                CardTitle(label)
                if (subtitle != null) CardText(subtitle)
            }
        }
    }
}

/** Empties the import preview: hidden, no items, nothing counted. */
internal fun clearVaultImportPreview(
    visible: MutableState<Boolean>,
    added: MutableIntState,
    skipped: MutableIntState,
    items: MutableState<List<VaultPasswordEntry>>,
) {
    // Hides the card first, then zeroes both counts and drops the items, so a later file starts
    // from nothing.
    visible.value = false
    added.intValue = 0
    skipped.intValue = 0
    items.value = emptyList()
}

/** The type and the suggested name of a category's export file. */
private fun exportFileOf(category: VaultDataCategory): Pair<String, String> = when (category) {
    // Passwords, bank cards and addresses go out as CSV, passkeys as JSON and files as a zip.
    VaultDataCategory.Passwords -> "text/csv" to passwordsExportFileName()
    VaultDataCategory.BankCards -> "text/csv" to bankCardsExportFileName()
    VaultDataCategory.Addresses -> "text/csv" to addressesExportFileName()
    VaultDataCategory.Passkeys -> "application/json" to passkeysExportFileName()
    VaultDataCategory.Files -> "application/zip" to filesExportFileName()
}

/** How many entries of [category] the vault holds. */
private fun categorySize(snapshot: VaultSnapshot, category: VaultDataCategory): Int = when (category) {
    // Used only to decide whether an export has anything to write, before any picker opens.
    VaultDataCategory.Passwords -> snapshot.passwords.size
    VaultDataCategory.BankCards -> snapshot.bankCards.size
    VaultDataCategory.Addresses -> snapshot.addresses.size
    VaultDataCategory.Passkeys -> snapshot.passkeys.size
    VaultDataCategory.Files -> snapshot.files.size
}

/**
 * Writes [category] to the document the user created and returns the message to show. The
 * helpers write a file, so the export goes to a cache file first and is copied to [uri].
 */
private suspend fun exportCategoryToUri(context: Context, category: VaultDataCategory, uri: Uri): String =
    runCatching {
        // Loading, writing and copying all run off the main thread; any exception in them becomes
        // the failure message.
        withContext(Dispatchers.IO) {
            // Loads the stored snapshot afresh rather than using the one on screen.
            val current = loadSnapshot(context)
            // The temp file is placed in the app's cache directory.
            val temp = File.createTempFile("vault_export", null, context.cacheDir)
            try {
                // For the four list categories, the count is that category's size in the loaded
                // snapshot, and the writer's result is ignored.
                val count = when (category) {
                    VaultDataCategory.Passwords -> writePasswordsCsv(temp, current).let { current.passwords.size }
                    VaultDataCategory.BankCards -> writeBankCardsCsv(temp, current).let { current.bankCards.size }
                    VaultDataCategory.Addresses -> writeAddressesCsv(temp, current).let { current.addresses.size }
                    VaultDataCategory.Passkeys -> writePasskeysJson(temp, current).let { current.passkeys.size }
                    // For files, the count is whatever the zip export returns.
                    VaultDataCategory.Files -> exportVaultFilesZip(context, current, temp)
                }
                // Mode "wt" truncates the target first, so a reused document holds only this
                // export; a null stream raises an error, which turns into the failure message.
                context.contentResolver.openOutputStream(uri, "wt")?.use { out -> temp.inputStream().use { it.copyTo(out) } }
                    ?: error("no output stream")
                // The count picks the message: 0 gives the empty result, 1 the singular and any
                // other number the plural format.
                when (count) {
                    // A files export skips files it cannot read, so it may end up empty.
                    0 -> context.getString(R.string.vault_export_result_empty)
                    // Exactly one exported entry takes the singular string.
                    1 -> context.getString(R.string.vault_export_success_one)
                    else -> context.getString(R.string.vault_export_success_fmt, count)
                }
            } finally {
                // Runs on success and on failure, so the temp copy is always deleted.
                temp.delete()
            }
        }
    }.getOrElse { context.getString(R.string.vault_export_failed) }
