/*
 * Drives MainActivity under Robolectric through the vault's lock gate, finding Compose nodes by
 * their visible text and text fields by their order on screen, and waiting up to 30 s for each
 * expected screen. Each test starts with the stub server and gate session reset, the welcome
 * marked seen and an account signed in, so launch lands on Home. Field 0 is the first entry field
 * and field 1 its confirm field. The PIN test clears the local lock, sync secret and key cache
 * between two launches, so the second launch has only the server's state to go on.
 */
package com.veldevan.privacypro

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.vault.VaultGateSession
import com.veldevan.privacypro.data.vault.VaultKeyCache
import com.veldevan.privacypro.data.vault.clearVaultLock
import com.veldevan.privacypro.data.vault.clearVaultSyncSecret
import com.veldevan.privacypro.data.vault.hasAnyVaultLock
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vault's lock gate from Home: a new user's master password, lock and unlock, and a PIN bound in the cloud. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VaultGateTest {
    /**
     * An empty rule hosts no activity of its own: each test launches MainActivity with
     * ActivityScenario, and the rule finds the Compose content it shows.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The resets run before sign-in, so the account signs in against an empty stub server and no
     * gate state carries over from an earlier test.
     */
    @Before fun setUp() {
        StubServer.reset()
        VaultGateSession.reset()
        // With the welcome marked seen, launch skips the slides and opens Home.
        setWelcomeSeen(context, true)
        signInForTest(context)
    }

    @Test fun aNewUserCreatesAMasterPasswordLocksAndUnlocks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            click("Continue")
            click("Set master password")
            // "short" has 5 characters, under the 8-character minimum, so the first save is
            // refused for length.
            type(0, "short")
            type(1, "short")
            click("Save lock")
            see("Use at least 8 characters")
            // performTextInput appends, so field 0 becomes "short-pass-1" and field 1
            // "short-pass-2": both are long enough but differ, so the next refusal is for the
            // mismatch.
            type(0, "-pass-1")
            type(1, "-pass-2")
            click("Save lock")
            see("The passwords don't match")
            // Both fields are cleared first, because typing into them again would only add to the
            // mismatched text.
            typeFresh("Master-pass-1", "Master-pass-1")
            click("Save lock")
            // "Search the vault" serves as the sign that the vault opened, here and after each
            // unlock.
            see("Search the vault")
            // Several nodes can be described "More", so onFirst picks the first one.
            rule.onAllNodesWithContentDescription("More").onFirst().performClick()
            click("Lock now")
            see("Locked with a master password")
            // The lock screen is checked with a wrong password first, then the right one, in the
            // same single field.
            type(0, "Wrong-pass-1")
            click("Unlock")
            see("Wrong master password")
            type(0, "Master-pass-1")
            click("Unlock")
            see("Search the vault")
        }
    }

    @Test fun aPinBoundToTheMasterRestoresTheVaultOnANewDevice() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            click("Continue")
            click("Set PIN")
            type(0, "2468")
            type(1, "2468")
            click("Save lock")
            // No master is known yet: the PIN waits for one, which becomes the cloud's master.
            see("Bind your PIN")
            type(0, "Master-pass-1")
            click("Save PIN")
            see("Search the vault")
        }
        // A new device: no lock, no key, nothing unlocked; the cloud keeps the PIN's wrap.
        clearVaultLock(context)
        clearVaultSyncSecret(context)
        VaultKeyCache.lock()
        VaultGateSession.reset()
        // This check proves the clears worked, so the second launch must get past the gate through
        // the PIN the server holds.
        assertFalse(hasAnyVaultLock(context))
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            see("Enter your PIN")
            // A different four-digit PIN is tried first to see the refusal before the right one.
            type(0, "1357")
            click("Unlock with PIN")
            see("Wrong PIN")
            type(0, "2468")
            click("Unlock with PIN")
            see("Search the vault")
        }
    }

    @Test fun aPatternLockTakenInTheVaultAsksForThePattern() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openVault()
            click("Continue")
            click("Set pattern")
            // draw taps the nodes labelled 7, 5, 3 and 6 on pad 0, then the same dots on pad 1 to
            // confirm.
            draw(0, "7536")
            draw(1, "7536")
            click("Save lock")
            see("Bind your pattern")
            type(0, "Master-pass-1")
            click("Save pattern")
            see("Search the vault")
            // A pattern is a cloud shortcut only: a lock taken now still asks for it.
            rule.onAllNodesWithContentDescription("More").onFirst().performClick()
            click("Lock now")
            see("Draw your pattern")
            // The "Vault locked" snackbar covers the pad's bottom row until it goes.
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Vault locked").fetchSemanticsNodes().size == 1 }
            draw(0, "7536")
            click("Unlock with pattern")
            see("Search the vault")
        }
    }

    /**
     * Waits up to 30 s for Home's vault card, because launch may not have composed it yet, then
     * scrolls it into view and taps it.
     */
    private fun openVault() {
        rule.waitUntilAtLeastOneExists(hasText("Passwords, cards, addresses, passkeys and files"), 30_000)
        rule.onNodeWithText("Passwords, cards, addresses, passkeys and files").performScrollTo().performClick()
    }

    /**
     * Matches every node that takes text input, in semantics order, so an index moves if a screen
     * adds or removes a field before it.
     */
    private fun fields(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    private fun type(index: Int, text: String) = fields(index).performTextInput(text)

    /**
     * Clears both fields before typing, because type appends to whatever a field already holds.
     */
    private fun typeFresh(first: String, second: String) {
        fields(0).performTextClearance()
        fields(1).performTextClearance()
        type(0, first)
        type(1, second)
    }

    /** Taps the dots of the [pad]th pattern pad in the order of [dots]. */
    private fun draw(pad: Int, dots: String) =
        dots.forEach { rule.onAllNodesWithText(it.toString())[pad].performScrollTo().performClick() }

    /**
     * onNodeWithText needs exactly one match, so each label clicked must be unique on the screen
     * at that moment.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * hasText compares the whole text by default, so a label that only contains [text] does not
     * count.
     */
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 30_000)
}
