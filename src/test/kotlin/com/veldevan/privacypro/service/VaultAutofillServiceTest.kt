package com.veldevan.privacypro.service

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.widget.EditText
import android.widget.LinearLayout
import com.veldevan.privacypro.data.vault.VaultPasswordEntry
import com.veldevan.privacypro.data.vault.clearVaultSnapshotCache
import com.veldevan.privacypro.data.vault.loadVaultSnapshot
import com.veldevan.privacypro.data.vault.saveVaultSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The autofill service on a browser's login form: the structure is taken from a real view
 * hierarchy the way the system takes it, and the requests go through the service's own entry points.
 */
@RunWith(RobolectricTestRunner::class)
class VaultAutofillServiceTest {
    private val service = Robolectric.setupService(VaultAutofillService::class.java)

    @Before
    fun setUp() = clearVaultSnapshotCache(service)

    /**
     * A page of [site] in [app] with a username and a password field holding the typed values, the
     * password focused, and a field for a [newPassword] when given; with no [site] the app reports
     * no web domain, and [canonicalLink] is a link the page declares for itself.
     */
    private fun loginPage(
        site: String?,
        user: String = "",
        password: String = "",
        newPassword: String? = null,
        app: String = "com.android.chrome",
        canonicalLink: String? = null,
    ): FillContext {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val page = object : LinearLayout(activity) {
            // A browser reports the page's domain on its web content node.
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                site?.let { structure.setWebDomain(it) }
                canonicalLink?.let {
                    structure.setHtmlInfo(
                        structure.newHtmlInfoBuilder("link").addAttribute("rel", "canonical").addAttribute("href", it).build(),
                    )
                }
            }
        }
        page.orientation = LinearLayout.VERTICAL
        page.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        page.addView(EditText(activity).apply {
            setAutofillHints(View.AUTOFILL_HINT_USERNAME)
            setText(user)
        })
        val passwordField = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(password)
        }
        page.addView(passwordField)
        newPassword?.let {
            page.addView(EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setAutofillHints("newPassword")
                setText(it)
            })
        }
        activity.setContentView(page)
        // The structure takes only laid-out children.
        shadowOf(Looper.getMainLooper()).idle()
        val structure = AssistStructure(activity, true, 0).apply {
            activityComponent = ComponentName(app, "$app.Main")
        }
        return FillContext(1, structure, passwordField.autofillId)
    }

    private fun fill(page: FillContext): FillResponse? {
        var response: FillResponse? = null
        val callback = object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: android.os.ICancellationSignal?) = Unit
            override fun onSuccess(r: FillResponse?) { response = r }
            override fun onFailure(requestId: Int, message: CharSequence?) = Unit
        }
        val request = FillRequest(1, listOf(page), emptyList(), Bundle(), 0, null, null)
        service.onFillRequest(request, CancellationSignal(), FillCallback(callback, 1))
        return response
    }

    private fun save(page: FillContext): Boolean {
        var saved = false
        val callback = object : ISaveCallback.Stub() {
            override fun onSuccess(intentSender: android.content.IntentSender?) { saved = true }
            override fun onFailure(message: CharSequence?) = Unit
        }
        val saveCallback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }.newInstance(callback)
        service.onSaveRequest(SaveRequest(arrayListOf(page), Bundle(), arrayListOf()), saveCallback)
        return saved
    }

    private fun login(id: String, site: String, user: String, password: String) =
        VaultPasswordEntry(id = id, title = site, username = user, password = password, website = site)

    @Test
    fun aLoginFormOfASiteInTheVaultGetsThatLoginOnly() {
        saveVaultSnapshot(service, loadVaultSnapshot(service).copy(passwords = listOf(
            login("other", "https://other.org", "bob", "other-secret"),
            login("mine", "https://example.com/login", "alice@example.com", "s3cret-pass"),
        )))

        val datasets = fill(loginPage("accounts.example.com"))!!.datasets!!
        // The login of example.com fills both fields; the other site's login is not offered.
        assertEquals(listOf("mine"), datasets.map { it.id })
        assertEquals(
            listOf("alice@example.com", "s3cret-pass"),
            datasets.single().fieldValues!!.map { it.textValue.toString() },
        )
    }

    @Test
    fun aSubmittedLoginIsStoredInTheVault() {
        // A site the vault does not hold gets only the entry that opens the app.
        assertEquals(listOf("privacypro-open-app"), fill(loginPage("shop.example.net"))!!.datasets!!.map { it.id })

        assertTrue(save(loginPage("shop.example.net", user = "carol", password = "new-pass-42")))
        val stored = loadVaultSnapshot(service).passwords.single()
        assertEquals(
            listOf("carol", "new-pass-42", "shop.example.net"),
            listOf(stored.username, stored.password, stored.website),
        )
        // The site now holds that login, so the next visit offers it.
        assertEquals(listOf(stored.id), fill(loginPage("shop.example.net"))!!.datasets!!.map { it.id })

        // A change of password keeps the new one, not the current one typed above it.
        assertTrue(save(loginPage("shop.example.net", "carol", "new-pass-42", newPassword = "newer-pass-7")))
        assertEquals(listOf("newer-pass-7"), loadVaultSnapshot(service).passwords.map { it.password })
    }

    @Test
    fun anAppGetsNoLoginForASiteThatOnlyItsOwnNameOrPageClaims() {
        saveVaultSnapshot(service, loadVaultSnapshot(service).copy(passwords = listOf(
            login("pay", "https://paybank.com", "dave", "pay-secret"),
            login("bank", "https://bank.example", "erin", "bank-secret"),
        )))

        // An app whose package name holds the site's name, and an app's page that declares a
        // canonical link to the other site, get only the entry that opens the app.
        assertEquals(listOf("privacypro-open-app"), fill(loginPage(null, app = "com.paybank.wallet"))!!.datasets!!.map { it.id })
        assertEquals(
            listOf("privacypro-open-app"),
            fill(loginPage(null, app = "org.notes.reader", canonicalLink = "https://bank.example/login"))!!.datasets!!.map { it.id },
        )
    }
}
