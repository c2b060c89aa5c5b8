package com.veldevan.privacypro

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.vault.VaultGateSession
import com.veldevan.privacypro.data.vault.addVaultBankCard
import com.veldevan.privacypro.data.vault.addVaultPassword
import com.veldevan.privacypro.data.vault.clearVaultSnapshotCache
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.setVaultMasterPassword
import com.veldevan.privacypro.testing.signInForTest
import com.veldevan.privacypro.ui.liquidglass.setFeatureEnabled
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The vault's entry list: rows from the stored vault, copy with the clipboard clear, delete with a confirm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@OptIn(ExperimentalTestApi::class)
class VaultListTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!

    @Before fun unlockedVault() {
        setWelcomeSeen(app, true)
        signInForTest(app)
        clearVaultSnapshotCache(app)
        setVaultMasterPassword(app, "Master-pass-1", false)
        VaultGateSession.pass()
    }

    @Test fun rowsShowAndACopiedPasswordLeavesTheClipboardAfter30Seconds() {
        addVaultPassword(app, "GitHub", "ann", "s3cret-Pass", "github.com")
        addVaultBankCard(app, "Travel card", "Ann Lee", "4242", "09/29", brand = "VISA", number = "4111111111114242")
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            rule.onNodeWithText("GitHub").assertExists()
            rule.onNodeWithText("ann").assertExists()
            rule.onNodeWithText("Travel card").assertExists()
            rule.onNodeWithText("•••• 4242").assertExists()
            // Sections without entries keep their header and empty card.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("No passkeys yet"))
            rule.onNodeWithContentDescription("Copy password").performClick()
            message("Copied")
            assertEquals("s3cret-Pass", clipText())
            // 5 s have passed in message(); the clear comes at 30 s and its own message shows for 4 s.
            rule.mainClock.advanceTimeBy(25_500)
            message("Clipboard cleared after 30 seconds")
            assertEquals("", clipText())
        }
    }

    @Test fun aRevealedCardNumberIsCopiedAndStaysWithTheClearSwitchedOff() {
        runBlocking { setFeatureEnabled(app, "feature_vault_clipboard", false) }
        addVaultBankCard(app, "No number", "Bo", "1111", "01/30")
        addVaultBankCard(app, "Travel card", "Ann Lee", "4242", "09/29", brand = "VISA", number = "4111111111114242")
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            rule.onAllNodesWithContentDescription("Show card number").onFirst().performClick()
            rule.onNodeWithText("4111 1111 1111 4242").assertExists()
            rule.onAllNodesWithContentDescription("Copy card number").onFirst().performClick()
            message("Copied")
            rule.mainClock.advanceTimeBy(30_000)
            assertEquals("4111111111114242", clipText())
            // A card saved without its full number has nothing to copy.
            rule.onAllNodesWithContentDescription("Copy card number")[1].performClick()
            message("This card has no full number saved")
            assertEquals("4111111111114242", clipText())
        }
    }

    @Test fun deleteAsksFirstAndRemovesOnlyThatRow() {
        addVaultPassword(app, "Alpha", "a", "pw-a", "")
        addVaultPassword(app, "Beta", "b", "pw-b", "")
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            // Newest first: the first menu is Beta's.
            deleteFirstRow()
            rule.onNodeWithText("Cancel").performClick()
            rule.onNodeWithText("Beta").assertExists()
            deleteFirstRow()
            rule.onNodeWithText("Delete").performClick()
            message("Deleted")
            rule.onNodeWithText("Beta").assertDoesNotExist()
            rule.onNodeWithText("Alpha").assertExists()
        }
        assertEquals(listOf("Alpha"), loadVaultSnapshot(app).passwords.map { it.title })
    }

    private fun openVault() {
        rule.onNodeWithText("Passwords, cards, addresses, passkeys and files").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Passwords"), 10_000)
    }

    private fun deleteFirstRow() {
        rule.onAllNodesWithContentDescription("More").onFirst().performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Delete password?"), 5_000)
    }

    private fun clipText(): String = clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    /** Waits for a snackbar message, then lets its four seconds pass so the next one can show. */
    private fun message(text: String) {
        rule.waitUntilAtLeastOneExists(hasText(text), 5_000)
        rule.mainClock.advanceTimeBy(5_000)
    }
}
