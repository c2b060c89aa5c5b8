package com.veldevan.privacypro

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.vaultSyncFull
import com.veldevan.privacypro.data.vault.vaultSyncPushOnePassword
import com.veldevan.privacypro.data.vault.vaultSyncUnlock
import com.veldevan.privacypro.data.vault.wipeLocalVault
import com.veldevan.privacypro.testing.StubServer
import kotlinx.coroutines.runBlocking
import com.veldevan.privacypro.testing.signInForTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * While MainActivity is open, an item another device pushes reaches this device by itself: the
 * realtime feed reports the change and the vault loop pulls it.
 */
@RunWith(RobolectricTestRunner::class)
class VaultRealtimeSyncTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun anItemPushedByAnotherDeviceArrivesWhileTheAppIsOpen() {
        StubServer.reset()
        wipeLocalVault(context)
        signInForTest(context, "realtime@example.test", "account-password")
        vaultSyncUnlock(context, "correct horse battery staple")
        runBlocking { vaultSyncFull(context) }

        ActivityScenario.launch(MainActivity::class.java).use {
            // Give the feed time to take its starting point, then push as the other device would:
            // straight to the server, not into this device's vault.
            Thread.sleep(1_500)
            val other = VaultPasswordEntry("from-other-device", "Laptop login", "alice", "laptop-secret", "laptop.example",
                updatedAtMs = System.currentTimeMillis())
            runBlocking { vaultSyncPushOnePassword(context, other).getOrThrow() }
            rule.waitUntil(timeoutMillis = 20_000) {
                loadVaultSnapshot(context).passwords.any { it.password == "laptop-secret" }
            }
        }
    }
}
