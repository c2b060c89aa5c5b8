package com.veldevan.privacypro.testing

import android.app.Application
import com.facebook.internal.FacebookInitProvider
import org.robolectric.Robolectric

/**
 * The application Robolectric runs the app in (robolectric.properties): the app declares none of
 * its own, and the host lacks the device's Keystore, whose stand-in is installed here for every test,
 * and does not start the manifest's content providers.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FakeAndroidKeyStore.install()
        forgetCachedPrefs()
        // On a device the Facebook SDK starts from its manifest provider; Robolectric starts no
        // providers by itself.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "$packageName.FacebookInitProvider")
    }

    /**
     * The app keeps its encrypted prefs in static fields for the life of the process. Robolectric
     * runs every test in the same process with fresh app data, so without this a session (or a
     * device id) stored by one test would be seen by the next.
     */
    private fun forgetCachedPrefs() {
        val refs = listOf(
            "com.veldevan.privacypro.data.supabase.SupabaseSessionKt" to "supabaseSessionPrefsRef",
            "com.veldevan.privacypro.data.premium.PremiumPrefsKt" to "premiumPrefsRef",
            "com.veldevan.privacypro.data.premium.PremiumPrefsKt" to "sessionPrefsRef",
        )
        for ((owner, name) in refs) {
            val field = runCatching { Class.forName(owner).getDeclaredField(name) }.getOrNull() ?: continue
            field.isAccessible = true
            (field.get(null) as java.util.concurrent.atomic.AtomicReference<*>).set(null)
        }
        runCatching {
            val identity = Class.forName("com.veldevan.privacypro.data.device.DeviceIdentity")
            val field = identity.getDeclaredField("cachedPrefs").apply { isAccessible = true }
            field.set(identity.getDeclaredField("INSTANCE").get(null), null)
        }
    }
}
