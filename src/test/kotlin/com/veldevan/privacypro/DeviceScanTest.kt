/*
 * Runs the device scan through MainActivity and through computeScan directly. setUp resets the
 * server, skips the welcome and signs in. installApp then registers packages with Robolectric's
 * package manager, optionally pointing at an APK that apkWithStrings builds from nothing but a dex
 * header and a string table. Scans finish off the main thread, so screen checks go through
 * waitInRealTime, which polls in wall-clock time and lists every text on screen if it times out.
 */
package com.veldevan.privacypro

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.data.onboarding.setWelcomeSeen
import com.veldevan.privacypro.data.scan.ApkStaticAnalyzer
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.ui.liquidglass.ScanMode
import com.veldevan.privacypro.ui.liquidglass.computeScan
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import com.veldevan.privacypro.testing.signInForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The device scan from Home: threat definitions from the backend, the analyzer, and auto-fix. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceScanTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val temp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun setUp() {
        StubServer.reset()
        setWelcomeSeen(context, true)
        signInForTest(context)
    }

    @Test fun quickScanReportsAnAppTheDefinitionsNameAndHomeTurnsWorse() {
        // Registered before launch, so the definitions the scan sheet fetches include this package
        // name.
        StubServer.addThreatDefinition("package_name", "com.example.torchlight", "Example.Torch", "trojan")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Robolectric's device has no screen lock: a risk, but no threat.
            waitInRealTime("Your device needs attention")
            // Installed only after Home has shown its first verdict, so that verdict comes from
            // the missing screen lock alone.
            installApp("com.example.torchlight", "Torch")
            rule.onNodeWithText("Start scan").performClick()
            // Opening the scan sheet installs the definitions: the seed's two and the one added.
            rule.waitUntilAtLeastOneExists(hasText("Version 2 · 3 signatures", substring = true), 30_000)
            // The first tap opened the scan sheet; this one, scrolled to inside the sheet, runs
            // the scan.
            rule.onNodeWithText("Start scan").performScrollTo().performClick()
            rule.waitUntilAtLeastOneExists(hasText("Threat found: Torch"), 30_000)
            rule.onNodeWithText("Matches Example.Torch (trojan). Uninstall it.").assertExists()
            rule.onNodeWithContentDescription("Back").performScrollTo().performClick()
            // Back on Home, the threat found turns the verdict from needs attention to at risk.
            waitInRealTime("Your device is at risk")
        }
    }

    @Test fun onlyTheFullScanRunsTheAnalyzerOnAnAppWithRiskyPermissions() {
        // SMS with Internet (15) and an SmsManager reference in its code (30) pass the PUA bar of 40.
        installApp("com.example.smshelper", "Sms Helper", apkWithStrings("Landroid/telephony/SmsManager;"),
            "android.permission.SEND_SMS", "android.permission.INTERNET")
        val quick = runBlocking { computeScan(context, ScanMode.Quick, null) }.issues.map { it.title }
        val full = runBlocking { computeScan(context, ScanMode.Full, null) }.issues.map { it.title }
        assertTrue(quick.toString(), "High-risk permissions" in quick && quick.none { it.startsWith("Potentially unwanted") })
        // Only the full scan runs the analyzer, and its finding shows in place of the plain
        // permissions issue for this app.
        assertTrue(full.toString(), "Potentially unwanted app: Sms Helper" in full && "High-risk permissions" !in full)
        // Runtime.exec stands in the string table as its class and its method name apart.
        val miner = apkWithStrings("Ljava/lang/Runtime;", "exec", "xmrig")
        // No permissions and an empty PackageInfo, so only the dex strings can raise signals; the
        // non-null assertion fails the test if analyze returns no report.
        val signals = ApkStaticAnalyzer.analyze(miner, "com.example.miner", "Miner", emptySet(), PackageInfo())!!.signals
        assertEquals(listOf("crypto_miner", "shell_exec"), signals.map { it.id })
    }

    @Test fun fixAllOpensTheSettingsOfTheFirstIssue() {
        // A current patch leaves USB debugging first in the queue.
        ShadowBuild.setVersionSecurityPatch(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        // ADB_ENABLED set to 1 is what puts USB debugging among the scan's issues.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Start scan").performClick()
            rule.onNodeWithText("Start scan").performScrollTo().performClick()
            waitInRealTime("Fix all")
            rule.onNodeWithText("Fix all").performScrollTo().performClick()
            waitInRealTime("Turn off USB debugging")
            // Fix all must have started an activity with the developer settings action; if nothing
            // was started, nextStartedActivity is null and the comparison fails.
            scenario.onActivity { activity ->
                assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity?.action)
            }
        }
    }

    /** Scans run off the main thread; with the app's loops running, poll for their result in real time. */
    private fun waitInRealTime(text: String) {
        // The 30-second deadline is checked before each poll. check builds its message only on
        // failure, walking every root's node tree for Text values.
        val deadline = System.currentTimeMillis() + 30_000
        while (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) {
                fun texts(n: SemanticsNode): List<String> =
                    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
                "\"$text\" never showed; the screen: " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts)
            }
            // Sleeps in real time so the background scan can progress, then lets Compose settle
            // before the next query.
            Thread.sleep(200)
            rule.waitForIdle()
        }
    }

    /**
     * Without an apk, sourceDir stays null; with no permissions, requestedPermissions is an empty
     * array.
     */
    private fun installApp(packageName: String, label: String, apk: File? = null, vararg permissions: String) {
        val app = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            sourceDir = apk?.path
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = app
            requestedPermissions = arrayOf(*permissions)
        })
    }

    /** An APK holding one classes.dex whose string table is [strings] (the part the analyzer reads). */
    private fun apkWithStrings(vararg strings: String): File {
        // A dex header is 0x70 bytes, and the string id table follows it with one 4-byte offset
        // per string, then the string data. With three strings the ids fill 0x70 to 0x7b and the
        // data starts at 0x7c, which is 124.
        val idsOff = 0x70
        var dataOff = idsOff + strings.size * 4
        // Each data item is a one-byte ULEB128 length, then the bytes and a 0 terminator, so this
        // layout holds only for ASCII strings shorter than 128 characters. Runtime's 19-character
        // class name gives a 21-byte item.
        val data = strings.map { byteArrayOf(it.length.toByte()) + it.toByteArray() + 0 }
        val dex = ByteBuffer.allocate(dataOff + data.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        // Writes the 8-byte magic, then string_ids_size at 0x38 and string_ids_off at 0x3c.
        // Absolute putInt leaves the position unchanged, and the other header fields stay zero.
        dex.put("dex\n035\u0000".toByteArray()).putInt(0x38, strings.size).putInt(0x3c, idsOff)
        data.forEachIndexed { i, bytes ->
            dex.putInt(idsOff + i * 4, dataOff)
            // Ids are written at absolute offsets, while each string is put relatively from its
            // own offset, which then advances by the item's size.
            dex.position(dataOff)
            dex.put(bytes)
            dataOff += bytes.size
        }
        val apk = temp.newFile()
        // The zip holds the single classes.dex entry the analyzer reads.
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(dex.array())
            zip.closeEntry()
        }
        return apk
    }
}
