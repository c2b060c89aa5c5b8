/*
 * Verifies scam and phishing verdicts from ScamPhishingAnalyzer.analyzeLocal and ThreatEngine:
 * level, type, confidence, score, extracted links, registrable domain, and the reason strings
 * behind each finding. ThreatEngine.analyzeAsync also takes a callback that receives the URL
 * reputation result. StubServer.flagUnsafeUrl decides which URLs that check reports. In the last
 * test, a proxy on a closed port makes the check fail, so only the local verdict remains. Reasons
 * are compared by string resource id, with format args checked where a finding carries them.
 */
package com.veldevan.privacypro.data.threat

import androidx.test.core.app.ApplicationProvider
import com.veldevan.privacypro.R
import com.veldevan.privacypro.testing.StubServer
import com.veldevan.privacypro.ui.liquidglass.ThreatEngine
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scam check's verdicts: on-device rules, then the Safe Browsing stand-in folded in. */
@RunWith(RobolectricTestRunner::class)
class ScamPhishingCheckTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Puts a lookalike bank domain over plain http, a login path, an account-suspension claim, a
     * deadline and a generic greeting into one message, so several link and message rules fire
     * together.
     */
    private val phishingSms = "Dear customer, your Barclays account has been suspended due to unusual activity. " +
        "Verify within 24 hours at http://barc1ays.co.uk/secure/login."

    /**
     * Reduces findings to their resource ids, so tests can check which rules fired regardless of
     * order or args.
     */
    private fun ThreatVerdict.reasons() = findings.map { it.reasonRes }

    @Test fun phishingSmsWithLookalikeBankLinkIsPhishingWithItsReasons() {
        val v = ScamPhishingAnalyzer.analyzeLocal(phishingSms)
        assertEquals(ThreatLevel.DANGEROUS, v.level)
        assertEquals(ThreatType.PHISHING, v.type)
        assertEquals(Confidence.HIGH, v.confidence)
        // The sentence's full stop is not part of the link, and .co.uk is a suffix, not the domain.
        assertEquals(listOf("http://barc1ays.co.uk/secure/login"), v.links)
        assertEquals("barc1ays.co.uk", v.registrableDomain)
        // single also proves the typosquat rule fires exactly once. Its args are the suspect
        // domain and the brand it resembles.
        val typo = v.findings.single { it.reasonRes == R.string.scam_reason_typosquat }
        assertEquals(listOf("barc1ays.co.uk", "barclays"), typo.args)
        assertTrue(v.reasons().containsAll(listOf(
            R.string.scam_reason_http, R.string.scam_reason_credential_path, R.string.scam_reason_msg_account,
            R.string.scam_reason_msg_urgency, R.string.scam_reason_msg_greeting,
        )))
        // Rules that fire on every link when their word lists are empty stay silent here.
        assertTrue(v.reasons().none { it in listOf(R.string.scam_reason_punycode, R.string.scam_reason_dangerous_file,
            R.string.scam_reason_encoded_payload, R.string.scam_reason_brand_impersonation, R.string.scam_reason_msg_otp) })
    }

    @Test fun plainMessageWithOfficialLinkIsSafe() {
        // A named greeting, no deadline and an https link on the brand's own domain leave only the
        // official-domain finding, which adds nothing to the score.
        val v = ScamPhishingAnalyzer.analyzeLocal("Hi Sam, your statement is ready, see https://www.barclays.com/ for details.")
        assertEquals(ThreatLevel.SAFE, v.level)
        assertEquals(ThreatType.NONE, v.type)
        assertEquals(0, v.score)
        assertEquals(listOf("Barclays"), v.findings.single().args)
        assertEquals(R.string.scam_reason_official_domain, v.findings.single().reasonRes)
    }

    @Test fun urlTheStandInFlagsComesBackAsMalware() {
        // The flagged URL is the site root while the message links to a page under it. The
        // reported match below is keyed by the page's full URL.
        StubServer.flagUnsafeUrl("https://cdn.freebie-wallpapers.com/", "MALWARE")
        var reported: ReputationResult? = null
        val v = runBlocking {
            ThreatEngine.analyzeAsync("New wallpapers: https://cdn.freebie-wallpapers.com/pack/summer", context) { reported = it }
        }
        val url = "https://cdn.freebie-wallpapers.com/pack/summer"
        assertEquals(ReputationResult.Success(mapOf(url to listOf("MALWARE"))), reported)
        assertEquals(ThreatType.MALWARE, v.type)
        assertEquals(ThreatLevel.DANGEROUS, v.level)
        // The verdict follows the reputation match: type MALWARE, level DANGEROUS, score 90.
        assertEquals(90, v.score)
        // A link nobody flagged gets a clean answer, not a match.
        val clean = runBlocking { ThreatEngine.analyzeAsync("https://www.barclays.co.uk/", context) { reported = it } }
        assertEquals(ReputationResult.Success(emptyMap()), reported)
        assertEquals(ThreatLevel.SAFE, clean.level)
    }

    @Test fun cloudCheckFailingLeavesTheLocalVerdict() {
        val local = ThreatEngine.analyze(phishingSms, context)
        // Keeps the process-wide default ProxySelector so the finally block can restore it.
        // Otherwise the dead proxy would stay in place for later tests.
        val previous = ProxySelector.getDefault()
        // Every connection goes through a proxy on a closed port: the network is down.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
        })
        var reported: ReputationResult? = null
        val v = try {
            runBlocking { ThreatEngine.analyzeAsync(phishingSms, context) { reported = it } }
        } finally {
            ProxySelector.setDefault(previous)
        }
        assertEquals(ReputationResult.Failed, reported)
        // The async verdict must equal the synchronous one apart from reputation, so a failed
        // cloud check changes neither the level, score nor findings.
        assertEquals(local.copy(reputation = ReputationResult.Failed), v)
    }
}
