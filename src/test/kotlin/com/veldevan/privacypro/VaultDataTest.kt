package com.veldevan.privacypro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.vault.VaultGateSession
import com.veldevan.privacypro.data.vault.addVaultPassword
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.setVaultMasterPassword
import com.veldevan.privacypro.data.vault.wipeLocalVault
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The vault's import and export page: a file's passwords through the preview, an export, the free plan's limit, a browser's steps. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VaultDataTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        StubServer.reset()
        wipeLocalVault(context)
        signInForTest(context)
        setVaultMasterPassword(context, "Master-pass-1", false)
        VaultGateSession.pass()
    }

    @Test fun aPasswordsFileShowsItsPreviewThenContinuePutsItsRowsInTheVault() {
        addVaultPassword(context, "Garden", "ann", "garden-secret", "https://garden.example")
        // The first row is already in the vault, so the preview counts it as skipped.
        val file = csv(
            "title,website,username,password\n" +
                "Garden,https://garden.example,ann,garden-secret\n" +
                "Shop,https://shop.example,bob,shop-secret\n" +
                "\"Bank, Inc.\",https://bank.example,cy,bank-secret\n",
        )
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openDataPage()
            click("Choose a file")
            answerPicker(scenario, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
            rule.waitUntilAtLeastOneExists(hasText("New passwords to add: 2"), 5_000)
            rule.onNodeWithText("Skipped, already in your vault or over your plan's limit: 1").assertExists()
            // Nothing is saved before the user continues.
            assertEquals(1, loadVaultSnapshot(context).passwords.size)
            click("Import")
            message("2 passwords imported")
        }
        assertEquals(
            setOf("garden-secret", "shop-secret", "bank-secret"),
            loadVaultSnapshot(context).passwords.map { it.password }.toSet(),
        )
    }

    @Test fun exportWritesACsvHoldingThePassword() {
        addVaultPassword(context, "Forum", "dee", "forum-secret", "https://forum.example")
        val file = temp.newFile("passwords.csv")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openDataPage()
            // The export list comes after the import list; both name the category the same.
            rule.onAllNodesWithText("Passwords").onLast().performScrollTo().performClick()
            // Robolectric cannot write through a file descriptor on this JDK; the stream stands in for the provider's.
            shadowOf(context.contentResolver).registerOutputStream(Uri.fromFile(file), file.outputStream())
            answerPicker(scenario, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
            message("1 item exported")
        }
        val lines = file.readLines()
        assertEquals("title,website,username,password,notes", lines.first())
        assertTrue(lines.toString(), lines.any { "forum-secret" in it && "dee" in it })
    }

    @Test fun theFreePlansLimitStopsAnImportOverQuotaAndOffersTheUpgrade() {
        // The free plan keeps 20 passwords (VAULT_PASSWORD_LIMIT_FREE): one place is left.
        repeat(19) { addVaultPassword(context, "Site $it", "user$it", "secret-$it", "https://site$it.example") }
        val file = csv("title,website,username,password\nA,https://a.example,a,pa\nB,https://b.example,b,pb\nC,https://c.example,c,pc\n")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openDataPage()
            // The import list's Passwords row takes the file straight in, without a preview.
            rule.onAllNodesWithText("Passwords").onFirst().performScrollTo().performClick()
            answerPicker(scenario, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
            message("1 item imported")
            message("Passwords left out by your plan's limit: 2")
            assertEquals(20, loadVaultSnapshot(context).passwords.size)
            // A full vault opens no picker: the limit dialog offers the upgrade.
            click("Choose a file")
            rule.onNodeWithText("Password limit reached").assertExists()
            rule.onNodeWithText("Upgrade").performClick()
            rule.waitUntilAtLeastOneExists(hasText("Upgrade to Pro"), 5_000)
        }
    }

    @Test fun anInstalledBrowserShowsItsExportStepsAndContinueOpensTheFilePicker() {
        // Chrome answers web links, as detectInstalledBrowsers asks the package manager.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
        val chrome = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.chrome"; name = "Main" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(web, chrome)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openDataPage()
            click("Chrome")
            rule.onNodeWithText("Export passwords", substring = true).assertExists()
            click("I have the file: choose it")
            answerPicker(scenario, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(csv("title,website,username,password\nWiki,https://wiki.example,eve,wiki-secret\n")))
            rule.waitUntilAtLeastOneExists(hasText("New passwords to add: 1"), 5_000)
        }
    }

    private fun csv(text: String) = temp.newFile("import.csv").apply { writeText(text) }

    /** Home, the Vault card, then the header's More menu (the first "More"; each row has one too): Import and export. */
    private fun openDataPage() {
        rule.onNodeWithText("Skip").performClick()
        rule.onAllNodesWithText("Vault").onFirst().performScrollTo().performClick()
        rule.onAllNodesWithContentDescription("More").onFirst().performClick()
        rule.onNodeWithText("Import and export").performClick()
    }

    /** Waits for a snackbar message, then lets its four seconds pass so the next one can show. */
    private fun message(text: String) {
        rule.waitUntilAtLeastOneExists(hasText(text), 5_000)
        rule.mainClock.advanceTimeBy(5_000)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Plays the system document picker: takes the intent the page started and answers it with [uri]. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, action: String, uri: Uri) {
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
}
