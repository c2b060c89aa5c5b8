package com.veldevan.privacypro

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.premium.VAULT_PASSWORD_LIMIT_FREE
import com.veldevan.privacypro.data.vault.VaultBankCardEntry
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.VaultSnapshot
import com.veldevan.privacypro.data.vault.addVaultPassword
import com.veldevan.privacypro.data.vault.clearVaultSnapshotCache
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.saveVaultSnapshot
import com.veldevan.privacypro.ui.liquidglass.VaultSheets
import com.veldevan.privacypro.ui.theme.PrivacyProTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The vault's sheets: a password added and edited, a card refused then saved, the generator's
 * password handed to the next new entry, and the free plan's password limit. The sheets are shown
 * here with the screen's states held by the test, until the header's buttons open them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
@OptIn(ExperimentalTestApi::class)
class VaultSheetsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The states VaultScreen hands the sheets. */
    private class States(app: Application) {
        val snapshot = mutableStateOf(loadVaultSnapshot(app))
        val message = mutableStateOf<String?>(null)
        val editingPassword = mutableStateOf<VaultPasswordEntry?>(null)
        val editingCard = mutableStateOf<VaultBankCardEntry?>(null)
        val addPassword = mutableStateOf(false)
        val addCard = mutableStateOf(false)
        val pwGen = mutableStateOf(false)
        val pwGenUseInNextNew = mutableStateOf(false)
        val pwGenPending = mutableStateOf("")
        var upgradeOpened = false
    }

    private lateinit var s: States
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    @Before fun emptyVault() {
        clearVaultSnapshotCache(app)
        s = States(app)
        // A bare activity hosts the sheets; this build's manifest does not list it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java)
        scenario.onActivity { it.setContent {
            PrivacyProTheme {
                val text = { mutableStateOf("") }
                val flag = { mutableStateOf(false) }
                VaultSheets(
                    snapshot = s.snapshot, message = s.message, selectedFolderId = null,
                    editingPassword = s.editingPassword, editingCard = s.editingCard,
                    addPasswordSheet = s.addPassword, addCardSheet = s.addCard, addPasskeySheet = flag(),
                    addAddressSheet = flag(), addFileSheet = flag(), addFolderSheet = flag(),
                    pwGenSheet = s.pwGen, pwCheckSheet = flag(),
                    pkRpId = text(), pkRpName = text(), pkUserName = text(), pkUserDisplay = text(),
                    pkUserHandle = text(), pkCredentialId = text(), pkPublicKey = text(), pkAaguid = text(),
                    pkSynced = flag(), pkDiscoverable = flag(), pkNote = text(), pkFolderId = mutableStateOf(null),
                    pkPwReveal = flag(), pwGenUseInNextNew = s.pwGenUseInNextNew, pwGenPending = s.pwGenPending,
                    onOpenUpgrade = { s.upgradeOpened = true },
                )
            }
        } }
    }

    @After fun close() = scenario.close()

    private fun open(flag: MutableState<Boolean>) {
        // A sheet that just closed leaves the screen first, as it would before a person taps again.
        rule.waitForIdle()
        flag.value = true
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    private fun save() = rule.onNodeWithText("Save").performScrollTo().performClick()

    @Test fun aNewPasswordIsSavedIntoTheVault() {
        open(s.addPassword)
        type("Title", "Mail")
        type("Username or e-mail", "ann@example.com")
        type("Password", "S3cret-pass!")
        save()
        rule.waitUntil(5_000) { !s.addPassword.value }
        val saved = loadVaultSnapshot(app).passwords.single()
        assertEquals(listOf("Mail", "ann@example.com", "S3cret-pass!"), listOf(saved.title, saved.username, saved.password))
        assertEquals(saved, s.snapshot.value.passwords.single())
        assertEquals("Saved", s.message.value)
    }

    @Test fun aCardWithoutItsDigitsIsRefusedThenSavedWithTheNumbersLastFour() {
        open(s.addCard)
        type("Card name", "Travel card")
        save()
        rule.onNodeWithText("Enter the card name and its last 4 digits.").assertExists()
        assertTrue(loadVaultSnapshot(app).bankCards.isEmpty())
        type("Card number", "4111 1111 1111 1234")
        rule.onNodeWithText("Visa").performScrollTo().performClick()
        save()
        rule.waitUntil(5_000) { !s.addCard.value }
        val card = loadVaultSnapshot(app).bankCards.single()
        assertEquals(listOf("Travel card", "1234", "4111111111111234", "411111", "VISA"), listOf(card.label, card.last4, card.number, card.binPrefix, card.brand))
    }

    @Test fun editingAPasswordUpdatesTheSameEntry() {
        addVaultPassword(app, "Bank", "bob", "old-pass", "bank.example")
        val entry = loadVaultSnapshot(app).passwords.single()
        s.snapshot.value = loadVaultSnapshot(app)
        s.editingPassword.value = entry
        rule.waitForIdle()
        rule.onNodeWithText("Edit password").assertExists()
        rule.onNode(hasSetTextAction() and hasText("old-pass")).performTextClearance()
        type("Password", "New-pass-2")
        save()
        rule.waitUntil(5_000) { s.editingPassword.value == null }
        val updated = loadVaultSnapshot(app).passwords.single()
        assertEquals(entry.id, updated.id)
        assertEquals(listOf("Bank", "bob", "New-pass-2"), listOf(updated.title, updated.username, updated.password))
    }

    @Test fun theGeneratorsPasswordFillsTheNextNewEntryOnly() {
        open(s.pwGen)
        rule.onNodeWithText("Copy").performScrollTo().performClick()
        rule.waitUntil(5_000) { !s.pwGen.value }
        val generated = s.pwGenPending.value
        assertEquals(16, generated.length)
        open(s.addPassword)
        rule.onNode(hasSetTextAction() and hasText(generated)).assertExists()
        type("Title", "Shop")
        save()
        rule.waitUntil(5_000) { !s.addPassword.value }
        assertEquals(generated, loadVaultSnapshot(app).passwords.single().password)
        // Handed on once: the entry after it starts empty.
        assertFalse(s.pwGenUseInNextNew.value)
        open(s.addPassword)
        rule.onNode(hasSetTextAction() and hasText(generated)).assertDoesNotExist()
    }

    @Test fun aFreeAccountAtItsLimitGetsTheLimitDialogInsteadOfTheForm() {
        val full = List(VAULT_PASSWORD_LIMIT_FREE) { VaultPasswordEntry("id$it", "Site $it", "u", "p$it", "") }
        saveVaultSnapshot(app, VaultSnapshot(full, emptyList(), emptyList(), emptyList(), emptyList()))
        s.snapshot.value = loadVaultSnapshot(app)
        open(s.addPassword)
        rule.onNodeWithText("Password limit reached").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Title")).assertDoesNotExist()
        rule.onNodeWithText("Upgrade").performClick()
        rule.waitForIdle()
        assertTrue(s.upgradeOpened)
        assertFalse(s.addPassword.value)
        assertNull(s.editingPassword.value)
    }
}
