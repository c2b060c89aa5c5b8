package com.veldevan.privacypro.data.vault

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.billing.UpgradePlanKey
import com.veldevan.privacypro.data.premium.setLastPlanTier
import com.veldevan.privacypro.data.supabase.clearSupabaseSession
import com.veldevan.privacypro.data.supabase.loadSupabaseSession
import com.veldevan.privacypro.data.supabase.saveSupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseListVaultAddresses
import com.veldevan.privacypro.data.supabase.supabaseListVaultPasswords
import com.veldevan.privacypro.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * End-to-end vault sync against the stand-in backend. Each new vault key costs a 600,000-round
 * derivation, so each test makes as few as its case needs.
 */
@RunWith(RobolectricTestRunner::class)
class VaultSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val master = "correct horse battery staple"

    @Before
    fun setUp() {
        StubServer.reset()
        wipeLocalVault(context)
    }

    private fun signIn(email: String) {
        saveSupabaseSession(context, StubServer.signUpConfirmed(email, "account-password"))
    }

    @Test
    fun twoDevicesOfOneAccountSeeEachOthersItemsWhileTheServerHoldsNoPlaintext() = runBlocking {
        signIn("two-devices@example.test")
        // Device A opens the vault: the first sync seals the account's vault under the master password.
        vaultSyncUnlock(context, master)
        assertNotNull(vaultSyncFull(context))
        assertTrue(addVaultPassword(context, "Example Webmail", "alice.liddell", "Wonderland-Secret-42", "mail.example.org"))
        assertNotNull(vaultSyncFull(context))

        // Device B: the same account, nothing local; it adopts the master password and pulls.
        wipeLocalVault(context)
        assertTrue(loadVaultSnapshot(context).passwords.isEmpty())
        assertTrue(vaultSyncAdoptMasterPassword(context, master))
        assertNotNull(vaultSyncFull(context))
        val pulled = loadVaultSnapshot(context).passwords.single()
        assertEquals(listOf("Example Webmail", "alice.liddell", "Wonderland-Secret-42", "mail.example.org"),
            listOf(pulled.title, pulled.username, pulled.password, pulled.website))
        addVaultAddress(context, "Holiday Cottage", "Alice Liddell", "7 Looking Glass Lane", "", "Oxfordshire", "",
            "OX1 4AU", "United Kingdom")
        assertNotNull(vaultSyncFull(context))

        // Back on device A (wiped again): B's address arrives, A's password is still there.
        wipeLocalVault(context)
        assertTrue(vaultSyncAdoptMasterPassword(context, master))
        assertNotNull(vaultSyncFull(context))
        val snapshot = loadVaultSnapshot(context)
        assertEquals(listOf("Wonderland-Secret-42"), snapshot.passwords.map { it.password })
        assertEquals(listOf("7 Looking Glass Lane"), snapshot.addresses.map { it.street1 })

        // What the server stores, read with the account's own token: no field holds plaintext.
        val token = loadSupabaseSession(context)!!.accessToken
        val stored = (supabaseListVaultPasswords(token) + supabaseListVaultAddresses(token)).joinToString("\n")
        assertEquals(2, stored.lines().size)
        listOf("Example Webmail", "alice.liddell", "Wonderland-Secret-42", "mail.example.org", "Holiday Cottage",
            "Alice Liddell", "Looking Glass", "Oxfordshire", "OX1 4AU", "United Kingdom").forEach { plain ->
            assertFalse("server row holds \"$plain\"", stored.contains(plain, ignoreCase = true))
        }
    }

    @Test
    fun aWrongMasterPasswordIsRefusedAndThePinBringsTheMasterPasswordBack() = runBlocking {
        signIn("pin@example.test")
        vaultSyncUnlock(context, master)
        assertTrue(addVaultPassword(context, "Bank", "alice", "bank-pass", "bank.example.org"))
        assertNotNull(vaultSyncFull(context))
        assertTrue(vaultSyncPublishPinWrap(context, "2580", master))

        // A new device with the wrong master password: no adoption, and a sync neither reads
        // nor overwrites the vault.
        wipeLocalVault(context)
        assertFalse(vaultSyncAdoptMasterPassword(context, "not the master password"))
        assertFalse(VaultKeyCache.isUnlocked())
        VaultKeyCache.unlock("not the master password")
        assertNull(vaultSyncFull(context))
        assertTrue(loadVaultSnapshot(context).passwords.isEmpty())

        // The PIN shortcut: a wrong PIN or the pattern door fails, the right PIN restores the key.
        wipeLocalVault(context)
        assertFalse(vaultSyncRestoreFromPin(context, "0000"))
        assertFalse(vaultSyncRestoreFromPattern(context, "2580"))
        assertFalse(VaultKeyCache.isUnlocked())
        assertTrue(vaultSyncRestoreFromPin(context, "2580"))
        assertEquals(master, VaultKeyCache.password())
        assertEquals(master, loadVaultSyncSecret(context))
        assertNotNull(vaultSyncFull(context))
        assertEquals(listOf("bank-pass"), loadVaultSnapshot(context).passwords.map { it.password })

        // Clearing the shortcut removes it from the server: the PIN no longer opens the vault.
        assertTrue(vaultSyncClearShortcutWrap(context))
        wipeLocalVault(context)
        assertFalse(vaultSyncRestoreFromPin(context, "2580"))
    }

    @Test
    fun theFreePlanStopsAtTwentyPasswordsAndAPaidPlanLiftsIt() {
        clearSupabaseSession(context)
        repeat(20) { i -> assertTrue(addVaultPassword(context, "Site $i", "user$i", "pass-$i", "site$i.example")) }
        assertFalse(addVaultPassword(context, "One too many", "user", "pass", "over.example"))
        assertEquals(20, loadVaultSnapshot(context).passwords.size)

        setLastPlanTier(context, UpgradePlanKey.Lifetime)
        assertTrue(addVaultPassword(context, "Lifetime", "user", "pass", "lifetime.example"))
        assertEquals(21, loadVaultSnapshot(context).passwords.size)
    }
}
