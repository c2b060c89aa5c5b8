package com.veldevan.privacypro

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.premium.VAULT_PASSWORD_LIMIT_FREE
import com.veldevan.privacypro.data.vault.VaultGateSession
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultPassword
import com.veldevan.privacypro.data.vault.clearVaultSnapshotCache
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.saveVaultSnapshot
import com.veldevan.privacypro.data.vault.setVaultMasterPassword
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The vault's sheets from the header's menus: a password added, a card refused then saved, a
 * password edited from the password check, the generator's password handed to the next new entry,
 * and the free plan's password limit.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@OptIn(ExperimentalTestApi::class)
class VaultSheetsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun openedVault() {
        StubServer.reset()
        clearVaultSnapshotCache(app)
        setWelcomeSeen(app, true)
        signInForTest(app)
        setVaultMasterPassword(app, "Master-pass-1", false)
        VaultGateSession.pass()
    }

    /** Launches the app on Home, opens the vault and runs [steps]. */
    private fun inVault(steps: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        rule.waitUntilAtLeastOneExists(hasText("Passwords, cards, addresses, passkeys and files"), 30_000)
        rule.onNodeWithText("Passwords, cards, addresses, passkeys and files").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Search the vault"), 10_000)
        steps()
    }

    private fun menu(button: String, item: String) {
        rule.onNodeWithContentDescription(button).performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    private fun save() {
        rule.onNodeWithText("Save").performScrollTo().performClick()
    }

    private fun saved() = rule.waitUntilAtLeastOneExists(hasText("Saved"), 10_000)

    @Test fun aNewPasswordIsSavedIntoTheVault() = inVault {
        menu("Add new", "Add password")
        field("Title").performTextInput("Mail")
        field("Username or e-mail").performTextInput("ann@example.com")
        save()
        rule.onNodeWithText("Enter a title and a password.").assertExists()
        field("Password").performTextInput("S3cret-pass!")
        save()
        saved()
        val entry = loadVaultSnapshot(app).passwords.single()
        assertEquals(listOf("Mail", "ann@example.com", "S3cret-pass!"), listOf(entry.title, entry.username, entry.password))
    }

    @Test fun aCardWithoutItsDigitsIsRefusedThenSavedWithTheNumbersLastFour() = inVault {
        menu("Add new", "Add card")
        field("Card name").performTextInput("Travel card")
        save()
        rule.onNodeWithText("Enter the card name and its last 4 digits.").assertExists()
        assertTrue(loadVaultSnapshot(app).bankCards.isEmpty())
        field("Card number").performTextInput("4111 1111 1111 1234")
        rule.onNodeWithText("Visa").performScrollTo().performClick()
        save()
        saved()
        val card = loadVaultSnapshot(app).bankCards.single()
        assertEquals(listOf("Travel card", "1234", "4111111111111234", "411111", "VISA"), listOf(card.label, card.last4, card.number, card.binPrefix, card.brand))
    }

    @Test fun aWeakPasswordIsFixedFromThePasswordCheck() {
        addVaultPassword(app, "Bank", "bob", "bank", "bank.example")
        val id = loadVaultSnapshot(app).passwords.single().id
        inVault {
            menu("More", "Password check")
            rule.onNodeWithText("Very weak").assertExists()
            rule.onNodeWithText("Fix").performClick()
            rule.onNodeWithText("Edit password").assertExists()
            field("bank").performTextClearance()
            field("Password").performTextInput("New-pass-2!")
            save()
            saved()
            val updated = loadVaultSnapshot(app).passwords.single()
            assertEquals(listOf(id, "Bank", "New-pass-2!"), listOf(updated.id, updated.title, updated.password))
        }
    }

    @Test fun theGeneratorsPasswordFillsTheNextNewEntryOnly() = inVault {
        menu("More", "Password generator")
        rule.onNodeWithText("Copy").performScrollTo().performClick()
        rule.waitUntilAtLeastOneExists(hasText("Password copied", substring = true), 5_000)
        val generated = app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(16, generated.length)
        menu("Add new", "Add password")
        field("Title").performTextInput("Shop")
        rule.onNode(hasSetTextAction() and hasText(generated)).assertExists()
        save()
        saved()
        assertEquals(generated, loadVaultSnapshot(app).passwords.single().password)
        // Handed on once: the entry after it starts empty.
        menu("Add new", "Add password")
        rule.onNode(hasSetTextAction() and hasText(generated)).assertDoesNotExist()
    }

    @Test fun aFreeAccountAtItsLimitIsOfferedTheUpgrade() {
        val full = List(VAULT_PASSWORD_LIMIT_FREE) { VaultPasswordEntry("id$it", "Site $it", "u", "p$it", "") }
        saveVaultSnapshot(app, VaultSnapshot(full, emptyList(), emptyList(), emptyList(), emptyList()))
        inVault {
            menu("Add new", "Add password")
            rule.onNodeWithText("Password limit reached").assertExists()
            rule.onNode(hasSetTextAction() and hasText("Title")).assertDoesNotExist()
            rule.onNodeWithText("Upgrade").performClick()
            rule.waitUntilAtLeastOneExists(hasText("Upgrade to Pro"), 10_000)
            assertEquals(VAULT_PASSWORD_LIMIT_FREE, loadVaultSnapshot(app).passwords.size)
        }
    }
}
