/*
 * Round-trips vault data through real files in the app's cache and files directories: a
 * Bitwarden-style password CSV, bank cards, addresses, passkeys as JSON, and attached files as a
 * ZIP. Imports read a file Uri through readVaultContentUriText, the way picked files arrive, then
 * go through the matching parse function. Each export is parsed back and compared field by field.
 * Before each test, wipeLocalVault drops the cached snapshot, locks the key, clears the cached key
 * context and removes the sync secret.
 */
package com.veldevan.privacypro.data.vault

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Vault import and export through real files, as the import pickers and share sheets hand them over. */
@RunWith(RobolectricTestRunner::class)
class VaultImportExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = wipeLocalVault(context)

    private fun file(name: String, text: String): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })

    /**
     * Entries are compared by these four fields only, so any other field that differs between
     * imports is ignored.
     */
    private fun VaultPasswordEntry.fields() = listOf(title, website, username, password)

    @Test
    fun aBitwardenCsvImportsAndExportsBack() {
        // Bitwarden's own export: a note row to skip, a login without a name, a quoted password.
        val bitwarden = """
            folder,favorite,type,name,notes,fields,reprompt,login_uri,login_username,login_password,login_totp
            ,,login,Example Mail,,,0,https://mail.example.com/login,alice@example.com,"pa,ss""word",
            ,,login,,,,0,https://www.github.com/session,octocat,gh-secret-1,
            ,,note,Secure note,just text,,0,,,,
        """.trimIndent()
        // The reader's result is nullable, and !! fails the test if nothing was read.
        val imported = parsePasswordsCsv(readVaultContentUriText(context, file("bitwarden.csv", bitwarden))!!)
        assertEquals(
            listOf(
                listOf("Example Mail", "mail.example.com", "alice@example.com", "pa,ss\"word"),
                listOf("GitHub", "github.com", "octocat", "gh-secret-1"),
            ),
            imported.map { it.fields() },
        )
        // Saving the merged snapshot lets the next loadVaultSnapshot return the imported entries,
        // which the re-import check and the export below depend on.
        saveVaultSnapshot(context, mergePasswordsIntoSnapshot(loadVaultSnapshot(context), imported))
        // Importing the same file again adds nothing.
        val again = mergePasswordsIntoSnapshot(loadVaultSnapshot(context), parsePasswordsCsv(bitwarden))
        assertEquals(2, again.passwords.size)

        val name = passwordsExportFileName()
        // The name must be the prefix, an 8-digit group, a 6-digit group and .csv. Passing name as
        // the message shows the actual value if the match fails.
        assertTrue(name, name.matches(Regex("privacypro_passwords_\\d{8}_\\d{6}\\.csv")))
        val exported = exportPasswordsToCsv(loadVaultSnapshot(context).passwords)
        val back = parsePasswordsCsv(readVaultContentUriText(context, file(name, exported))!!)
        // Exporting and importing again must give back the same four fields, including the
        // password's comma and quote.
        assertEquals(imported.map { it.fields() }, back.map { it.fields() })
    }

    @Test
    fun cardsAddressesPasskeysAndFilesRoundTrip() {
        val cards = parseBankCardsCsv(readVaultContentUriText(context, file("cards.csv",
            "Name,Card Number,Cardholder,Expiry\nTravel card,4111 1111 1111 1234,Alice Liddell,09/29\n"))!!)
        // The file has no brand column, so VISA is derived from the number. Spaces are stripped
        // from the number, and last4 is its final four digits.
        assertEquals(listOf(listOf("Travel card", "4111111111111234", "1234", "VISA", "Alice Liddell", "09/29")),
            cards.map { listOf(it.label, it.number, it.last4, it.brand, it.holderName, it.expiry) })
        val cardsBack = parseBankCardsCsv(exportBankCardsToCsv(cards))
        // The full number and holder are left out of this comparison; only label, last4, brand and
        // expiry must survive the export.
        assertEquals(cards.map { listOf(it.label, it.last4, it.brand, it.expiry) },
            cardsBack.map { listOf(it.label, it.last4, it.brand, it.expiry) })

        val address = VaultAddressEntry("a1", "Home", "Alice", "1 Main St", "", "Springfield", "IL", "62701", "US")
        val addressBack = parseAddressesCsv(exportAddressesToCsv(listOf(address))).single()
        // Import assigns its own id, so the restored id is copied into the original before every
        // other field is compared.
        assertEquals(address.copy(id = addressBack.id), addressBack)

        val passkey = VaultPasskeyEntry("pk-1", "example.com", "Example", "alice", "Alice", "dXNlcg", "Y3JlZA",
            "cHVibGlj", -7, "YWFndWlk", 1_700_000_000_000, note = "work")
        val passkeyBack = parsePasskeysJson(exportPasskeysToJson(listOf(passkey))).single()
        // The passkey must come back equal in every field after the JSON round trip.
        assertEquals(passkey, passkeyBack)

        // Files: a real file goes into the ZIP with its manifest and comes back through the FileProvider.
        val original = File(context.filesDir, "scan of passport.pdf").apply { writeBytes(byteArrayOf(1, 2, 3, 42)) }
        val entry = VaultFileEntry("f-1", "Passport", original.name, Uri.fromFile(original).toString(),
            "application/pdf", 4, false, "copy")
        val zip = File(context.cacheDir, filesExportFileName())
        // One entry goes in, so the returned count must be 1.
        assertEquals(1, exportVaultFilesToZip(context, listOf(entry), zip))
        // single also checks that the ZIP yields exactly one entry back.
        val restored = importVaultFilesFromZip(context, Uri.fromFile(zip)).single()
        assertEquals(listOf("f-1", "Passport", "scan of passport.pdf", "application/pdf", "copy"),
            listOf(restored.id, restored.label, restored.filename, restored.mimeType, restored.note))
        val uri = Uri.parse(restored.contentUri)
        assertEquals("content", uri.scheme)
        assertEquals("com.veldevan.privacypro.fileprovider", uri.authority)
        // The URI names the unpacked copy under filesDir/vault_files, the folder file_paths.xml shares.
        val unpacked = File(File(context.filesDir, "vault_files"), uri.lastPathSegment!!)
        // The bytes match the original file, so the copy was unpacked intact.
        assertEquals(listOf<Byte>(1, 2, 3, 42), unpacked.readBytes().toList())
    }
}
