/*
 * Tests the server's per-account device limit and its premium status for a signed-in account
 * against StubServer. Each test saves a confirmed session first. registerDeviceOnServer,
 * removeAccountDevice, fetchAccountDevices and fetchServerPremiumStatus take only the context and
 * act for that saved account.
 */
package com.veldevan.privacypro.data.supabase

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.testing.FakeAndroidKeyStore
import com.veldevan.privacypro.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseFunctionsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        StubServer.reset()
    }

    /**
     * Fixes every field except the id. The device name is built from the id, so "one" registers as
     * "Phone one".
     */
    private suspend fun register(deviceId: String) = registerDeviceOnServer(
        context = context, deviceId = deviceId, platform = "android", deviceName = "Phone $deviceId",
        osVersion = "15", appVersion = "1.2.8",
    )

    @Test
    fun aThirdDeviceHitsTheLimitUntilOneIsRemoved() = runBlocking {
        saveSupabaseSession(context, StubServer.signUpConfirmed("dev@example.test", "password-d"))
        assertTrue(register("one").isAllowed)
        assertTrue(register("two").isAllowed)

        // With two devices already registered and a limit of 2, the third is refused rather than
        // added, and the result reports that limit.
        val third = register("three")
        assertTrue(third.isLimitReached)
        assertEquals(2, third.maxDevices)

        assertTrue(removeAccountDevice(context, "one"))
        assertTrue(register("three").isAllowed)
        // Only the set of ids is compared, so the order in which the server lists devices does not
        // matter.
        assertEquals(setOf("two", "three"), fetchAccountDevices(context).map { it.deviceId }.toSet())
    }

    @Test
    fun premiumIsOffUntilTheServerGrantsIt() = runBlocking {
        saveSupabaseSession(context, StubServer.signUpConfirmed("paid@example.test", "password-p"))
        // A freshly confirmed account has no grant, so premium is off and the tier is null.
        assertEquals(ServerPremiumStatus(isPremium = false, planTier = null), fetchServerPremiumStatus(context))

        StubServer.grantPremium("paid@example.test", "monthly")
        assertEquals(ServerPremiumStatus(isPremium = true, planTier = "monthly"), fetchServerPremiumStatus(context))
    }
}
