package com.veldevan.privacypro.service

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Whether vault fill in Chrome is on follows the system's list of enabled accessibility services. */
@RunWith(RobolectricTestRunner::class)
class VaultAccessibilityServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun enabledWith(services: String?): Boolean {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
        return VaultAccessibilityService.isEnabled(context)
    }

    @Test
    fun isEnabledFollowsTheSecureSetting() {
        val other = "com.example.reader/com.example.reader.ReaderService"
        assertEquals(
            listOf(false, false, true, true, false),
            listOf(
                enabledWith(null),
                enabledWith(other),
                // Among others, in short form as Settings writes it.
                enabledWith("$other:com.veldevan.privacypro/.service.VaultAccessibilityService"),
                enabledWith("com.veldevan.privacypro/com.veldevan.privacypro.service.VaultAccessibilityService"),
                // Another app's service of the same class name is not ours.
                enabledWith("com.example.reader/com.veldevan.privacypro.service.VaultAccessibilityService"),
            ),
        )
    }
}
