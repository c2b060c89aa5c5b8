package com.veldevan.privacypro.testing

import android.app.Application

/**
 * The application Robolectric runs the app in (robolectric.properties): the app declares none of
 * its own, and the host lacks the device's Keystore, whose stand-in is installed here for every test.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
    }
}
