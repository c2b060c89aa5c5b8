/*
 * Imports one category's exported file into the stored vault snapshot. Each call loads the current
 * snapshot, parses the file with the category's parser, merges the result and saves the snapshot
 * only when that category's list changed size. It returns the list's growth. Passwords alone are
 * capped by the plan limit: the entries cut off are counted into a shared IntRef, which
 * addCategoryEntries passes to its callback. Files are read from the URI as a zip rather than as
 * text.
 */
package com.veldevan.privacypro.ui.liquidglass

import android.content.Context
import android.net.Uri
import com.veldevan.privacypro.data.premium.vaultPasswordLimit
import com.veldevan.privacypro.data.vault.VaultDataCategory
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.mergeAddressesIntoSnapshot
import com.veldevan.privacypro.data.vault.mergeBankCardsIntoSnapshot
import com.veldevan.privacypro.data.vault.mergeFilesIntoSnapshot
import com.veldevan.privacypro.data.vault.mergePasskeysIntoSnapshot
import com.veldevan.privacypro.data.vault.mergePasswordsIntoSnapshot
import com.veldevan.privacypro.data.vault.parseAddressesCsv
import com.veldevan.privacypro.data.vault.parseAddressesJson
import com.veldevan.privacypro.data.vault.parseBankCardsCsv
import com.veldevan.privacypro.data.vault.parseBankCardsJson
import com.veldevan.privacypro.data.vault.parsePasskeysJson
import com.veldevan.privacypro.data.vault.parsePasswordsCsv
import com.veldevan.privacypro.data.vault.parsePasswordsJson
import com.veldevan.privacypro.data.vault.readVaultContentUriText
import com.veldevan.privacypro.data.vault.importVaultFilesFromZip
import com.veldevan.privacypro.data.vault.saveVaultSnapshot
import kotlin.jvm.internal.Ref

/**
 * Returns the number of entries added to the category: the difference in list sizes
 * between the merged snapshot and the stored one.
 */
private class VaultCategoryImportAdded(
    private val context: Context,
    private val category: VaultDataCategory,
    private val uri: Uri,
    private val quotaSkipped: Ref.IntRef,
) {
    operator fun invoke(): Int {
        val cur = loadVaultSnapshot(context)
        // Only Files skips text reading. A null read throws IllegalStateException("read-null"),
        // which reaches the caller uncaught.
        val text = if (category != VaultDataCategory.Files) (readVaultContentUriText(context, uri) ?: error("read-null")) else ""
        return when (category) {
            VaultDataCategory.Passwords -> {
                // JSON is chosen by the first non-blank character, which must be '['. Otherwise
                // CSV is tried first, and JSON is used as a fallback when CSV yields no entries.
                val parsed = if (text.trimStart().startsWith('[')) parsePasswordsJson(text)
                else parsePasswordsCsv(text).ifEmpty { parsePasswordsJson(text) }
                val lim = vaultPasswordLimit(context)
                // The room is clamped at zero. With a limit of 50 and 48 stored, room is 2. If
                // more are already stored than the limit allows, room is 0 and every parsed entry
                // is skipped.
                val room = (lim - cur.passwords.size).coerceAtLeast(0)
                val toMerge = if (parsed.size > room) parsed.take(room) else parsed
                // This counts only entries cut by the limit, computed before the merge. With 5
                // parsed and a room of 2, 3 are skipped. Entries the merge itself leaves out are
                // not counted.
                quotaSkipped.element = parsed.size - toMerge.size
                val newSnap = mergePasswordsIntoSnapshot(cur, toMerge)
                // Storage is written only when the count changed, so an import that adds nothing
                // leaves the saved snapshot untouched.
                if (newSnap.passwords.size != cur.passwords.size) saveVaultSnapshot(context, newSnap)
                newSnap.passwords.size - cur.passwords.size
            }
            VaultDataCategory.BankCards -> {
                // Unlike passwords, cards also treat a leading '{' as JSON.
                val parsed = if (text.trimStart().startsWith('[') || text.trimStart().startsWith('{')) parseBankCardsJson(text)
                else parseBankCardsCsv(text).ifEmpty { parseBankCardsJson(text) }
                val newSnap = mergeBankCardsIntoSnapshot(cur, parsed)
                if (newSnap.bankCards.size != cur.bankCards.size) saveVaultSnapshot(context, newSnap)
                newSnap.bankCards.size - cur.bankCards.size
            }
            VaultDataCategory.Addresses -> {
                val parsed = if (text.trimStart().startsWith('[') || text.trimStart().startsWith('{')) parseAddressesJson(text)
                else parseAddressesCsv(text).ifEmpty { parseAddressesJson(text) }
                val newSnap = mergeAddressesIntoSnapshot(cur, parsed)
                if (newSnap.addresses.size != cur.addresses.size) saveVaultSnapshot(context, newSnap)
                newSnap.addresses.size - cur.addresses.size
            }
            VaultDataCategory.Passkeys -> {
                // Passkeys have one format, so there is no CSV attempt.
                val parsed = parsePasskeysJson(text)
                val newSnap = mergePasskeysIntoSnapshot(cur, parsed)
                if (newSnap.passkeys.size != cur.passkeys.size) saveVaultSnapshot(context, newSnap)
                newSnap.passkeys.size - cur.passkeys.size
            }
            VaultDataCategory.Files -> {
                val imported = importVaultFilesFromZip(context, uri)
                val newSnap = mergeFilesIntoSnapshot(cur, imported)
                if (newSnap.files.size != cur.files.size) saveVaultSnapshot(context, newSnap)
                newSnap.files.size - cur.files.size
            }
        }
    }
}

/**
 * Imports one category's file into the vault and returns how many entries it added; passwords the
 * plan's limit leaves out are handed to [skippedByLimitHolder]. Blocking: call it off the main thread.
 */
internal fun addCategoryEntries(
    context: Context,
    category: VaultDataCategory,
    uri: Uri,
    skippedByLimitHolder: (Int) -> Unit,
): Int {
    // The IntRef starts at 0, so every category except Passwords reports 0 skipped.
    val skipped = Ref.IntRef()
    val added = VaultCategoryImportAdded(context, category, uri, skipped)()
    // The callback runs only after a successful import. If the import throws, the callback is
    // never called.
    skippedByLimitHolder(skipped.element)
    return added
}

/** The same import for callers that do not report the passwords the limit left out. */
internal fun importCategoryItems(context: Context, category: VaultDataCategory, uri: Uri): Int =
    addCategoryEntries(context, category, uri) {}
