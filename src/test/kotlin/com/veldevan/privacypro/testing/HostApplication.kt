package com.veldevan.privacypro.testing

import android.app.Application
import com.veldevan.privacypro.data.premium.premiumPrefs

/**
 * The application Robolectric runs the app in (robolectric.properties): the app declares none of
 * its own, and the host lacks the device's Keystore, whose stand-in is installed here for every test.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        // PremiumPrefs keeps its prefs object for the process, which outlives a test here: each
        // test starts free, as Robolectric's wiped prefs files would have it.
        premiumPrefs(this).edit().clear().commit()
    }
}
