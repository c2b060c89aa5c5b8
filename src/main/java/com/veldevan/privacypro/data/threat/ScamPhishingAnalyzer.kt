/*
 * Scores a piece of text for scam and phishing risk without touching the network. analyzeLocal
 * normalises the input, extracts links and sends up to five of them through parseLink and
 * analyzeLink. Each link's weighted findings accumulate in separate phishing, malware and generic
 * totals through a LinkSink. analyzeMessage adds a phrase-based message score, which is capped
 * before being added. The sum, capped at 100, decides the level, type, confidence and category;
 * applyReputation can afterwards raise that verdict from an outside lookup result. All lookup
 * tables are read-only vals built once, so calls share no mutable state.
 */
package com.veldevan.privacypro.data.threat

import com.veldevan.privacypro.R
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale

/**
 * Multi-layer, fully on-device scam / phishing heuristics engine for link,
 * QR and message analysis.
 *
 * Detection is built from several independent layers, each able to push the
 * threat score up on its own:
 *
 *  • Structural URL   — @-trick, `\` trick, punycode, non-ASCII host, raw IP,
 *    http:-only, embedded scheme, encoded @.
 *  • Host heuristics  — suspicious TLD, long host, too many hyphens / digits /
 *    subdomain levels, free-hosting suffix, URL shortener, non-standard port,
 *    excessive URL length.
 *  • Brand spoofing   — typosquats & lookalikes via Damerau edit distance plus
 *    a homoglyph skeleton.
 *  • File malware     — dangerous executable payloads & double-extension
 *    tricks.
 *  • Open redirect & credential-phish paths.
 *  • Message/SMS semantics — scored scam categories (OTP theft, fake
 *    prize/lottery, fake delivery/customs, billing/refund, account suspension,
 *    police/government, crypto & investment, job & task scams, tech-support,
 *    advance-fee, romance/gift-card), plus urgency and generic-greeting
 *    pressure tactics, and it scans plain-text domain mentions that lack a
 *    scheme.
 *
 * Nothing here touches the network.
 */
object ScamPhishingAnalyzer {

    /** Never scan more than a handful of links per message. */
    private const val MAX_LINKS = 5

    /** Cap on aggregated message-level score so one message can't saturate the result. */
    private const val MESSAGE_SCORE_CAP = 55

    // ── sanitisation ────────────────────────────────────────────────────────
    private val ZERO_WIDTH = Regex("[\u200B-\u200F\u2060\uFEFF\u00AD]")

    private val URL_REGEX = Regex("""(?i)\b(?:[a-z][a-z0-9+.-]*://|www\.)[^\s<>"']+""")

    // ── structural ──────────────────────────────────────────────────────────
    private val IPV4 = Regex("""\d{1,3}(?:\.\d{1,3}){3}""")
    /**
     * Used with matches(), so the whole token must fit: one or more labels of 1–63 characters that
     * start and end alphanumeric, then an alphabetic TLD of 2–63 letters. For example
     * "example.com" passes, but "-bad.com" and "v1.2" do not.
     */
    private val HOST_TOKEN = Regex("""(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,63}""")
    /**
     * Anchored with $, so it only fires when the pair of extensions ends the lowercased file name;
     * "invoice.pdf.exe" yields the match ".pdf.exe", which is passed as the finding argument.
     */
    private val DOUBLE_EXTENSION = Regex("""\.(?:pdf|docx?|xlsx?|pptx?|txt|rtf|jpe?g|png|gif|mp3|mp4|zip|rar)\.(?:exe|scr|bat|cmd|com|pif|msi|apk|jar|js|vbs|ps1|hta|lnk)$""")
    /**
     * Compared only with the scheme text that parseLink finds before "://"; input without "://" is
     * always given the scheme "https", so these schemes are seen only when written with "//".
     */
    private val SCRIPT_SCHEMES = setOf("data", "javascript", "vbscript", "file", "blob")
    /**
     * An explicit port outside this set adds the nonstandard-port finding; a URL with no port
     * written leaves port null and is never flagged.
     */
    private val STANDARD_PORTS = setOf("80", "443", "8080")

    // ── homoglyph / confusable skeleton ─────────────────────────────────────
    private val HOMOGLYPHS = listOf(
        "0" to "o", "1" to "l", "3" to "e", "4" to "a", "5" to "s",
        "6" to "b", "7" to "t", "8" to "b", "9" to "g",
        "@" to "a", "\$" to "s",
    )

    // ── suffix intelligence ─────────────────────────────────────────────────
    /** Multi-label public suffixes — used to derive the true registrable domain. */
    private val MULTI_PART_SUFFIXES = setOf(
        "co.uk", "org.uk", "ac.uk",
        "gov.uk", "me.uk", "ltd.uk", "plc.uk", "net.uk", "sch.uk", "nhs.uk", "police.uk", "com.au", "net.au", "org.au", "gov.au", "edu.au",
        "co.nz", "org.nz", "net.nz", "govt.nz", "co.jp", "ne.jp", "or.jp", "ac.jp", "go.jp", "co.kr", "or.kr",
        "co.in", "net.in", "org.in", "gov.in", "ac.in", "com.sg", "edu.sg", "gov.sg", "com.my", "gov.my", "edu.my",
        "com.cn", "net.cn", "org.cn", "gov.cn", "com.hk", "org.hk", "gov.hk", "com.tw", "org.tw", "gov.tw", "com.br",
        "net.br", "org.br", "gov.br", "com.mx", "gob.mx", "org.mx", "com.ar", "gob.ar", "com.co", "gov.co",
        "co.za", "org.za", "gov.za", "com.ng", "gov.ng", "co.ke", "com.eg", "com.tr", "gov.tr", "com.sa",
        "gov.sa", "com.pk", "gov.pk", "com.bd", "com.ph", "gov.ph", "co.id", "go.id", "or.id", "ac.id", "co.th",
        "go.th", "in.th", "com.vn", "gov.vn", "com.ua", "gov.ua", "com.pl", "co.il", "gov.il", "ac.il", "com.ru",
        "com.es", "gob.es", "com.pe", "gob.pe", "com.ve", "com.uy", "com.ec", "com.gt", "com.do", "com.bo", "com.py",
        "co.at", "or.at", "gv.at", "com.gr", "com.cy", "com.mt", "com.qa", "com.kw", "com.om", "com.lb", "com.jo",
        "co.tz", "co.ug", "co.zw",
    )

    /** TLDs with a high concentration of throwaway / abuse registrations. */
    private val ABUSE_TLDS = setOf(
        "tk", "ml", "ga", "cf", "gq", "xyz", "top", "click", "work", "icu", "buzz", "monster", "quest",
        "fit", "cam", "cfd", "sbs", "rest", "bid", "bar", "date", "review", "stream", "download", "loan",
        "win", "party", "racing", "science", "men", "gdn", "kim", "lol", "pw", "trade", "accountant", "country",
        "host", "space", "press", "site", "website", "store", "tech", "online", "live", "shop",
        "info", "biz", "cc", "ws", "name", "mobi", "asia", "zip", "mov", "cyou", "autos", "bond",
        "beauty", "run", "christmas",
    )

    /** Free-hosting / low-cost platforms heavily abused for throwaway phishing pages. */
    private val RISKY_HOST_SUFFIXES = setOf(
        "weebly.com", "wixsite.com", "blogspot.com", "github.io",
        "pages.dev", "workers.dev", "web.app", "firebaseapp.com", "glitch.me",
        "vercel.app", "netlify.app", "ngrok.io", "ngrok-free.app", "ngrok.app",
        "trycloudflare.com", "duckdns.org", "no-ip.org", "", "", "", "",
        "hopto.org", "zapto.org", "sytes.net", "", "serveo.net",
        "localtunnel.me", "", "r2.dev", "onrender.com", "herokuapp.com",
        "azurewebsites.net", "gitbook.io", "repl.co", "replit.app", "",
        "render.com", "surge.sh", "notion.site", "telegra.ph", "", "",
        "arweave.net", "bubbleapps.io", "softr.app", "carrd.co",
    )

    private val SHORTENERS = setOf(
        "bit.ly", "tinyurl.com", "t.co", "goo.gl",
        "ow.ly", "is.gd", "buff.ly", "cutt.ly", "rb.gy", "shorturl.at", "tiny.cc", "rebrand.ly", "s.id", "bl.ink", "t.ly", "v.gd", "qrco.de", "lnkd.in",
        "tr.im", "soo.gd", "shorte.st", "adf.ly", "bc.vc", "clck.ru", "u.to", "x.co", "mcaf.ee", "db.tt",
        "t2m.io", "short.io", "tiny.one", "snip.ly", "surl.li", "gg.gg", "urlz.fr", "1url.com", "2no.co", "shrtco.de",
    )

    /**
     * Tested before SCRIPT_FILE_EXT in a when, so a name ending in one of these gets the 45-point
     * malware finding and never the script one as well.
     */
    private val DANGEROUS_FILE_EXT = setOf(
        "exe", "scr", "bat", "cmd", "com",
        "pif", "msi", "msp", "apk", "xapk", "apks", "aab", "jar", "dll", "cpl", "msc", "hta", "reg", "lnk", "iso",
        "img", "dmg", "pkg",
    )
    /**
     * Counted only when the extension is not already in DANGEROUS_FILE_EXT; each such hit adds 25
     * to the malware total.
     */
    private val SCRIPT_FILE_EXT = setOf(
        "js", "jse", "vbs", "vbe", "wsf", "wsh",
        "ps1", "psm1", "sh", "py", "scpt",
    )

    /**
     * Each token is matched as a plain substring of the lowercased path, a "?" and the query, and
     * each distinct token counts once. For example, "/secure-login/verify" hits "secure", "login"
     * and "verify": 3 × 12 = 36, which is capped to 30.
     */
    private val CREDENTIAL_TOKENS = setOf(
        "login", "log-in", "logon", "signin", "sign-in", "secure", "security",
        "account", "verify", "verification", "confirm", "update", "password",
        "passwd", "passcode", "credential", "pin", "unlock", "billing",
        "invoice", "payment", "wallet", "seed", "mnemonic", "recovery", "kyc",
        "auth", "session", "token", "webscr", "dispatch", "admin",
        "support", "appeal", "suspended", "reactivate", "activate", "myaccount",
        "resolve", "dispute", "alert", "portal", "validate", "authenticate", "recover",
    )

    /**
     * Compared with each query key after it is lowercased and trimmed, so only exact key names
     * count; "redirectUrl" matches as "redirecturl" only if that exact spelling is present, which
     * it is not here.
     */
    private val OPEN_REDIRECT_PARAMS = setOf(
        "url", "redirect", "redir", "redirect_uri", "redirect_url", "redirect_to",
        "next", "goto", "return", "returnurl", "return_url", "continue",
        "dest", "destination", "target", "forward", "checkout_url", "success_url",
        "cancel_url", "callback",
    )

    /**
     * Used only by the scheme-less fallback in extractLinks to accept a bare token such as
     * "example.com"; links found by URL_REGEX are not checked against it.
     */
    private val KNOWN_TLDS = setOf(
        "com", "net", "org", "edu", "gov", "mil",
        "int", "io", "co", "me", "app", "dev", "ai", "cc", "tv", "us", "uk", "ca", "au", "de", "fr", "es", "it",
        "nl", "be", "ch", "at", "se", "no", "dk", "fi", "pl", "pt", "ie", "cz", "gr", "ru", "ua", "tr", "il", "ae", "sa",
        "in", "pk", "bd", "lk", "cn", "hk", "tw", "jp", "kr", "sg", "my", "id", "th", "vn", "ph", "nz", "za", "ng", "ke",
        "eg", "ma", "br", "mx", "ar", "cl", "pe", "ve", "uy", "ec", "bo", "py", "hu", "ro", "bg", "sk", "si", "hr", "rs",
        "ee", "lt", "lv", "is", "lu", "ly", "to", "ws", "fm", "gl", "ms", "la", "gg", "je", "im",
        "xyz", "top", "click", "work", "icu", "buzz", "info", "biz", "online", "site", "website", "store", "shop", "live",
        "tk", "ml", "ga", "cf", "gq", "pw", "link", "zip", "mov", "cam", "cfd", "sbs",
        "page", "cloud", "tech", "space", "host", "press", "fun", "club", "life", "world", "today", "news",
        "bank", "finance", "money", "pay", "loan", "win", "bid", "date", "review", "stream", "download", "trade", "email", "support", "help",
        "name", "mobi", "asia", "pro", "tel", "travel", "jobs", "global",
    )

    // ── brand lookalike database ────────────────────────────────────────────
    private val BRAND_DOMAINS: Map<String, Set<String>> = mapOf(
        "google" to setOf("google.com", "google.co.uk", "google.de", "google.ca", "google.com.au", "google.fr", "google.es", "google.co.in", "google.co.jp", "googleusercontent.com", "googleapis.com", "android.com", "gstatic.com", "google.it", "withgoogle.com"),
        "gmail" to setOf("gmail.com"),
        "youtube" to setOf("youtube.com", "youtu.be"),
        "apple" to setOf("apple.com", "icloud.com", "me.com"),
        "microsoft" to setOf("microsoft.com", "microsoftonline.com", "office.com", "office365.com", "outlook.com", "live.com", "hotmail.com", "windows.com", "msn.com", "sharepoint.com", "azure.com", "skype.com", "bing.com", "xbox.com"),
        "outlook" to setOf("outlook.com"),
        "icloud" to setOf("icloud.com"),
        "onedrive" to setOf("onedrive.com", "1drv.ms"),
        "amazon" to setOf("amazon.com", "amazon.co.uk", "amazon.in", "amazon.de", "amazon.ca", "amazon.com.au", "amazonaws.com", "audible.com", "primevideo.com", "amazon.fr"),
        "paypal" to setOf("paypal.com", "paypal.me", "paypal.co.uk"),
        "netflix" to setOf("netflix.com"),
        "facebook" to setOf("facebook.com", "fb.com", "fb.me", "messenger.com"),
        "instagram" to setOf("instagram.com"),
        "whatsapp" to setOf("whatsapp.com", "wa.me"),
        "meta" to setOf("meta.com"),
        "twitter" to setOf("twitter.com", "x.com", "t.co"),
        "tiktok" to setOf("tiktok.com"),
        "linkedin" to setOf("linkedin.com", "lnkd.in"),
        "snapchat" to setOf("snapchat.com"),
        "telegram" to setOf("telegram.org", "telegram.me", "t.me"),
        "discord" to setOf("discord.com", "discord.gg"),
        "spotify" to setOf("spotify.com"),
        "dropbox" to setOf("dropbox.com"),
        "adobe" to setOf("adobe.com"),
        "docusign" to setOf("docusign.com", "docusign.net"),
        "steam" to setOf("steampowered.com", "steamcommunity.com"),
        "roblox" to setOf("roblox.com"),
        "binance" to setOf("binance.com"),
        "coinbase" to setOf("coinbase.com"),
        "metamask" to setOf("metamask.io"),
        "blockchain" to setOf("blockchain.com"),
        "kraken" to setOf("kraken.com"),
        "revolut" to setOf("revolut.com"),
        "payoneer" to setOf("payoneer.com"),
        "westernunion" to setOf("westernunion.com"),
        "stripe" to setOf("stripe.com"),
        "visa" to setOf("visa.com", "visa.co.uk"),
        "mastercard" to setOf("mastercard.com"),
        "amex" to setOf("americanexpress.com", "amex.com"),
        "hsbc" to setOf("hsbc.com", "hsbc.co.uk", "hsbc.com.hk"),
        "chase" to setOf("chase.com"),
        "wellsfargo" to setOf("wellsfargo.com"),
        "citibank" to setOf("citibank.com", "citi.com"),
        "bankofamerica" to setOf("bankofamerica.com"),
        "barclays" to setOf("barclays.co.uk", "barclays.com"),
        "lloyds" to setOf("lloydsbank.com"),
        "santander" to setOf("santander.com", "santander.co.uk"),
        "maybank" to setOf("maybank2u.com.my", "maybank.com"),
        "cimb" to setOf("cimbclicks.com.my", "cimb.com"),
        "hdfc" to setOf("hdfcbank.com"),
        "icici" to setOf("icicibank.com"),
        "paytm" to setOf("paytm.com"),
        "phonepe" to setOf("phonepe.com"),
        "alipay" to setOf("alipay.com"),
        "wechat" to setOf("wechat.com", "qq.com"),
        "dhl" to setOf("dhl.com", "dhl.de"),
        "fedex" to setOf("fedex.com"),
        "ups" to setOf("ups.com"),
        "usps" to setOf("usps.com"),
        "royalmail" to setOf("royalmail.com"),
        "aramex" to setOf("aramex.com"),
        "samsung" to setOf("samsung.com"),
        "xiaomi" to setOf("mi.com"),
        "huawei" to setOf("huawei.com", "huaweicloud.com"),
        "sony" to setOf("sony.com"),
        "nvidia" to setOf("nvidia.com"),
        "intel" to setOf("intel.com"),
        "dell" to setOf("dell.com"),
        "lenovo" to setOf("lenovo.com"),
        "uber" to setOf("uber.com"),
        "airbnb" to setOf("airbnb.com"),
        "booking" to setOf("booking.com"),
        "ebay" to setOf("ebay.com", "ebay.co.uk"),
        "alibaba" to setOf("alibaba.com"),
        "aliexpress" to setOf("aliexpress.com"),
        "etsy" to setOf("etsy.com"),
        "shopify" to setOf("shopify.com", "myshopify.com"),
        "walmart" to setOf("walmart.com"),
        "ikea" to setOf("ikea.com"),
        "proton" to setOf("proton.me", "protonmail.com"),
        "zoom" to setOf("zoom.us"),
    )

    /**
     * Reverse index from each listed domain to its brand key, capitalised with the first letter
     * uppercase only, for example "Bankofamerica". putIfAbsent keeps the first brand in
     * BRAND_DOMAINS order, so "outlook.com" maps to "Microsoft" and "icloud.com" to "Apple" rather
     * than to their own entries.
     */
    private val BRAND_BY_DOMAIN: Map<String, String> = buildMap {
        BRAND_DOMAINS.forEach { (brand, domains) ->
            domains.forEach { d ->
                putIfAbsent(
                    d,
                    brand.replaceFirstChar { c -> c.uppercase(Locale.ROOT) },
                )
            }
        }
    }

    /**
     * Sorted alphabetically, so every firstOrNull over it reports the alphabetically first
     * matching brand. A host label "apple-amazon" therefore reports "amazon".
     */
    private val BRAND_TOKENS = BRAND_DOMAINS.keys.sorted()

    // ── message / SMS semantics ─────────────────────────────────────────────
    private data class MessageRule(
        val category: ScamCategory,
        val weight: Int,
        val reasonRes: Int,
        val phrases: List<String>,
    )

    /**
     * Each rule fires at most once per message. It uses the first phrase in its list that appears
     * as a substring of the lowercased text, and that phrase becomes the finding argument. Several
     * rules can fire together: "You have won the lottery, pay the processing fee" adds PRIZE 40
     * and ADVANCE_FEE 40, giving 80 before analyzeLocal caps it at 55.
     */
    private val MESSAGE_RULES: List<MessageRule> = listOf(
        MessageRule(
            ScamCategory.OTP, 45, R.string.scam_reason_msg_otp,
            listOf(
                "share otp", "send otp", "share the otp", "share your otp",
                "send the otp", "one time password", "one-time password", "share your pin", "enter your pin",
                "share your card details", "share cvv", "card number and cvv", "net banking",
                "internet banking", "login credentials", "share your password", "resend the code",
                "share the code", "read out the code", "tell me the code", "send me the code",
                "share your ssn", "confirm your card", "verify your card",
            ),
        ),
        MessageRule(
            ScamCategory.PRIZE, 40, R.string.scam_reason_msg_prize,
            listOf(
                "you have won", "you've won", "you won", "you are a winner",
                "lucky winner", "lucky draw", "claim your prize", "claim your reward",
                "cash prize", "free gift", "jackpot", "you are selected as",
                "selected as a winner", "reward points expiring", "your reward is waiting",
                "claim now", "lottery",
            ),
        ),
        MessageRule(
            ScamCategory.CRYPTO, 40, R.string.scam_reason_msg_crypto,
            listOf(
                "bitcoin", "usdt", "binance", "guaranteed profit", "guaranteed return",
                "double your money", "double your investment", "investment plan", "daily profit",
                "crypto mining", "mining profit", "airdrop", "wallet seed", "seed phrase",
                "private key", "connect your wallet", "elite trader", "signal group",
                "trading signals", "forex signals", "risk-free investment",
            ),
        ),
        MessageRule(
            ScamCategory.TECH_SUPPORT, 40, R.string.scam_reason_msg_tech_support,
            listOf(
                "your computer is infected", "your device is infected", "your pc is infected",
                "microsoft support", "windows support", "your device is at risk", "virus detected",
                "windows license expired", "call this number", "call microsoft", "technician",
                "remote access", "anydesk", "teamviewer",
            ),
        ),
        MessageRule(
            ScamCategory.DELIVERY, 30, R.string.scam_reason_msg_delivery,
            listOf(
                "your parcel", "your package", "parcel is waiting", "package is waiting",
                "customs fee", "customs clearance", "redelivery fee", "failed delivery",
                "reschedule your delivery", "courier", "delivery attempt",
                "shipping fee", "clearance charge",
            ),
        ),
        MessageRule(
            ScamCategory.BILLING, 30, R.string.scam_reason_msg_billing,
            listOf(
                "pending refund", "refund failed", "refund is pending",
                "update your billing", "billing information", "outstanding payment",
                "unpaid invoice", "tax refund", "overdue payment", "payment declined", "update your payment",
            ),
        ),
        MessageRule(
            ScamCategory.ACCOUNT, 35, R.string.scam_reason_msg_account,
            listOf(
                "account will be suspended", "account will be closed", "account has been suspended",
                "account has been locked", "verify immediately", "unauthorized login",
                "unusual activity", "suspicious activity", "blocked your account",
                "re-activate your account", "reactivate your account", "restore your account",
                "your account is on hold",
            ),
        ),
        MessageRule(
            ScamCategory.AUTHORITY, 35, R.string.scam_reason_msg_authority,
            listOf(
                "income tax department", "from the police",
                "police department", "court notice", "legal notice", "government grant",
                "government subsidy", "customs department", "e-challan",
                "irs notice", "summons", "federal bureau", "tax authority",
            ),
        ),
        MessageRule(
            ScamCategory.ADVANCE_FEE, 40, R.string.scam_reason_msg_advance_fee,
            listOf(
                "processing fee", "advance payment", "clearance fee", "release fee",
                "security deposit", "handling charge", "small fee to release",
                "pay a small amount", "activation fee", "verification fee",
            ),
        ),
        MessageRule(
            ScamCategory.JOB, 30, R.string.scam_reason_msg_job,
            listOf(
                "work from home", "part time job", "part-time job", "earn from home",
                "daily payout", "earn daily", "no experience required", "no experience needed",
                "salary weekly", "weekly payout", "typing job", "like and earn",
                "paid per task", "telegram for details", "whatsapp for details",
                "hiring immediately",
            ),
        ),
        MessageRule(
            ScamCategory.ROMANCE, 35, R.string.scam_reason_msg_romance,
            listOf(
                "send money", "western union", "moneygram", "itunes gift card",
                "google play gift card", "steam gift card", "amazon gift card",
                "gift card code", "wire the money", "transfer the funds",
                "i need your help financially",
            ),
        ),
    )

    /**
     * However many of these appear, they add a single flat 15 points, with the first listed phrase
     * found as evidence; they never set a category.
     */
    private val URGENCY_PHRASES = listOf(
        "act now", "within 24 hours", "within 48 hours", "final warning",
        "urgent action", "immediately or", "time is running out", "limited time",
        "expires today", "will be terminated", "last chance", "hurry",
    )

    /**
     * Like urgency, a matching greeting adds one flat 10 points and no category.
     */
    private val GENERIC_GREETINGS = listOf(
        "dear customer", "dear user", "dear valued customer", "dear member",
        "dear account holder", "dear client", "dear sir/madam",
    )

    // ── result plumbing ─────────────────────────────────────────────────────
    private class LinkSink {
        // Keeps findings in the order they were added and drops any finding equal to one already
        // held.
        val findings = LinkedHashSet<ThreatFinding>()
        // Running weight totals per bucket; analyzeLocal sums them across links and tests phishing
        // and malware against their own thresholds.
        var phishing = 0
        var malware = 0
        var generic = 0
        // Records the finding as a LINK finding and adds the weight to the chosen bucket; the
        // bucket total grows even when the set already held an equal finding.
        fun add(res: Int, weight: Int, args: Array<String> = emptyArray(), bucket: Bucket) {
            findings.add(ThreatFinding(res, args.toList(), weight, FindingKind.LINK))
            when (bucket) {
                Bucket.PHISHING -> phishing += weight
                Bucket.MALWARE -> malware += weight
                Bucket.GENERIC -> generic += weight
            }
        }
    }

    /**
     * Phishing and malware totals drive the type and confidence rules separately, while generic
     * weight only raises the overall score.
     */
    private enum class Bucket { PHISHING, MALWARE, GENERIC }

    /**
     * One link's outcome. analyzeLink always fills registrableDomain, and displayUrl is the
     * rebuilt, fragment-free form.
     */
    private class LinkResult(
        val displayUrl: String,
        val registrableDomain: String?,
        val findings: List<ThreatFinding>,
        val phishing: Int,
        val malware: Int,
        val generic: Int,
    )

    /**
     * topCategory and topScore come from the single best-scoring category, while score also
     * includes the urgency and greeting points. Each category has exactly one rule, so topScore
     * equals the largest rule weight that fired.
     */
    private class MessageResult(
        val findings: List<ThreatFinding>,
        val topCategory: ScamCategory,
        val topScore: Int,
        val score: Int,
    )

    /** Lightweight structural breakdown of a raw URL string. */
    private class ParsedLink(
        val scheme: String,
        val authority: String,
        val host: String,
        val port: String?,
        val path: String,
        val query: String,
        val lower: String,
    )

    // ── public entry point ──────────────────────────────────────────────────

    /**
     * Run every detection layer over [rawInput] and return a verdict.
     * [rawInput] may be a bare URL, a whole SMS body, or arbitrary scanned text.
     */
    fun analyzeLocal(rawInput: String): ThreatVerdict {
        /**
         * Sanitising first means links are extracted from NFKC-normalised text with zero-width
         * characters removed, so an invisible character inside a domain does not split it.
         */
        val cleaned = sanitize(rawInput)
        /**
         * Extraction runs before the blank check; on blank text it finds nothing, so nothing is
         * lost.
         */
        val links = extractLinks(cleaned)

        /**
         * Input that is empty or only whitespace after sanitising gets a SAFE verdict with score 0
         * and no findings at all, not even the "no signals" note.
         */
        if (cleaned.isBlank()) {
            return ThreatVerdict(ThreatLevel.SAFE, ThreatType.NONE, ScamCategory.NONE, 0, Confidence.LOW, emptyList(), emptyList(), null, null)
        }

        /**
         * Accumulators for all analysed links; the findings set keeps first-seen order across
         * links.
         */
        val allFindings = LinkedHashSet<ThreatFinding>()
        var phishing = 0
        var malware = 0
        var generic = 0
        var topUrl: String? = null
        var topDomain: String? = null
        var topScore = 0

        /**
         * Only the first five extracted links are scored, but the verdict's links list still
         * carries every extracted link.
         */
        for (link in links.take(MAX_LINKS)) {
            // A link that parseLink rejects, for example one whose host is blank, is skipped
            // without any finding.
            val r = analyzeLink(link) ?: continue
            val rScore = r.phishing + r.malware + r.generic
            // The strict ">" makes the earliest link win ties, and the else-if branch makes the
            // first parsed link the primary URL even when every link scores zero.
            if (rScore > topScore) {
                topScore = rScore
                topUrl = r.displayUrl
                topDomain = r.registrableDomain
            } else if (topUrl == null) {
                topUrl = r.displayUrl
                topDomain = r.registrableDomain
            }
            // Bucket totals add up across links with no per-link cap; only the final score is
            // limited to 100.
            phishing += r.phishing
            malware += r.malware
            generic += r.generic
            allFindings.addAll(r.findings)
        }

        /**
         * The message rules scan the whole cleaned text, URLs included, so a phrase such as
         * "binance" inside a link path also counts as a crypto hit.
         */
        val message = analyzeMessage(cleaned)
        val combined = ArrayList<ThreatFinding>(allFindings.size + message.findings.size)
        combined.addAll(allFindings)
        combined.addAll(message.findings)

        /**
         * The "no signals" note appears only when no link was extracted and no phrase fired; links
         * that produced no findings do not add it.
         */
        if (links.isEmpty() && message.findings.isEmpty()) {
            combined.add(ThreatFinding(R.string.scam_no_signals, emptyList(), 0, FindingKind.TEXT))
        }

        /**
         * Worked example: one http link with an IP host gives 20 + 40 = 60 generic, and a message
         * score of 80 is capped to 55, so the total is 115 and the score becomes 100.
         */
        val total = phishing + malware + generic + minOf(message.score, MESSAGE_SCORE_CAP)
        val score = minOf(100, total)

        /**
         * A score of 65 to 100 is DANGEROUS, 20 to 64 is SUSPICIOUS and anything below 20 is SAFE.
         */
        val level = when {
            score >= 65 -> ThreatLevel.DANGEROUS
            score >= 20 -> ThreatLevel.SUSPICIOUS
            else -> ThreatLevel.SAFE
        }
        /**
         * Order decides the type. A dangerous file (45 malware) gives MALWARE even if phishing is
         * 60. Urgency or a greeting alone leaves topScore at 0, so with no link weight the type
         * stays NONE.
         */
        val type = when {
            malware >= 45 -> ThreatType.MALWARE
            phishing >= 30 -> ThreatType.PHISHING
            message.topScore >= 25 -> ThreatType.SCAM
            phishing > 0 -> ThreatType.PHISHING
            message.topScore > 0 -> ThreatType.SCAM
            else -> ThreatType.NONE
        }
        /**
         * Any nonzero phishing weight gives at least MEDIUM confidence, even when the score stays
         * low.
         */
        val confidence = when {
            score >= 70 || phishing >= 45 || malware >= 45 -> Confidence.HIGH
            score >= 40 || phishing > 0 -> Confidence.MEDIUM
            else -> Confidence.LOW
        }
        /**
         * Every rule weight is at least 30, so any category hit passes the 25 threshold; when no
         * rule fires, topCategory is already NONE.
         */
        val category = if (message.topScore >= 25) message.topCategory else ScamCategory.NONE

        /**
         * sortedByDescending is stable, so findings with equal weight keep their order: link
         * findings first, then message findings.
         */
        return ThreatVerdict(
            level = level,
            type = type,
            category = category,
            score = score,
            confidence = confidence,
            findings = combined.sortedByDescending { it.weight },
            links = links,
            primaryUrl = topUrl,
            registrableDomain = topDomain,
        )
    }

    /** Fold an optional external reputation lookup onto a local verdict. */
    fun applyReputation(local: ThreatVerdict, result: ReputationResult): ThreatVerdict {
        // A result that is not a Success, or one with no matches, changes nothing but the attached
        // reputation.
        val matches = (result as? ReputationResult.Success)?.matches.orEmpty()
        if (matches.isEmpty()) return local.copy(reputation = result)

        // Every match value is flattened into one set of type strings, so any listed URL can
        // change the verdict, not just the primary one.
        val allTypes = matches.values.flatten().toSet()
        val isPhishing = allTypes.contains("SOCIAL_ENGINEERING")
        val isMalware = allTypes.any {
            it == "MALWARE" || it == "UNWANTED_SOFTWARE" || it == "POTENTIALLY_HARMFUL_APPLICATION"
        }
        // Any match forces DANGEROUS, HIGH confidence and a score of at least 90. Phishing wins
        // over malware when both types appear, and otherwise the local type is kept.
        return local.copy(
            level = ThreatLevel.DANGEROUS,
            type = when {
                isPhishing -> ThreatType.PHISHING
                isMalware -> ThreatType.MALWARE
                else -> local.type
            },
            score = maxOf(local.score, 90),
            confidence = Confidence.HIGH,
            reputation = result,
        )
    }

    // ── per-link analysis ───────────────────────────────────────────────────

    private fun analyzeLink(rawLink: String): LinkResult? {
        // Returns null for input parseLink cannot split into a host, and the caller skips it.
        val parsed = parseLink(rawLink) ?: return null
        val sink = LinkSink()
        val host = parsed.host
        val lower = parsed.lower
        // The "?" is always added, even for an empty query, so the brand and credential substring
        // checks see the path and query as one string.
        val pathQuery = parsed.path + "?" + parsed.query
        val pathQueryLower = pathQuery.lowercase(Locale.US)

        // ── structural ─────────────────────────────────────────────────────
        if (parsed.scheme == "http") sink.add(R.string.scam_reason_http, 20, bucket = Bucket.GENERIC)
        // Script-style schemes go to the malware bucket at 50 points, above the 45 needed for the
        // MALWARE type.
        if (parsed.scheme in SCRIPT_SCHEMES) sink.add(R.string.scam_reason_script_scheme, 50, bucket = Bucket.MALWARE)
        if (parsed.authority.contains("@")) sink.add(R.string.scam_reason_at, 35, bucket = Bucket.PHISHING)
        // Checked in the whole lowercased link, not just the authority, so an escaped '@' in the
        // path or query also counts.
        if (lower.contains("%40")) sink.add(R.string.scam_reason_encoded_at, 20, bucket = Bucket.PHISHING)
        // Counted on the raw link string, so a backslash anywhere, path included, adds the 25
        // points once.
        val backslashCount = rawLink.count { it == '\\' }
        if (backslashCount > 0) sink.add(R.string.scam_reason_backslash, 25, bucket = Bucket.PHISHING)
        // Fires when a second "://" appears anywhere after the first, such as an embedded target
        // in a query. That same case often also adds the open-redirect finding.
        if (Regex("""://.*://""").containsMatchIn(rawLink)) sink.add(R.string.scam_reason_double_scheme, 30, bucket = Bucket.PHISHING)
        if (isIp(host)) sink.add(R.string.scam_reason_ip, 40, bucket = Bucket.GENERIC)
        // Any label in ACE form ("xn--") anywhere in the lowercased host adds the punycode
        // finding.
        if (host.contains("xn--")) sink.add(R.string.scam_reason_punycode, 35, bucket = Bucket.PHISHING)
        // Fires for any character above ASCII left in the host after NFKC normalisation.
        if (host.any { it.code > 127 }) sink.add(R.string.scam_reason_nonascii_host, 30, bucket = Bucket.PHISHING)

        // ── host heuristics ────────────────────────────────────────────────
        val labels = host.split('.').filter { it.isNotBlank() }
        // Labels are counted across the whole host. "a.b.c.d.example.com" has 6 labels and adds
        // 25; "login.secure.example.com" has 4 and adds 15; the two findings never both apply.
        if (labels.size >= 6) sink.add(R.string.scam_reason_many_subdomain_levels, 25, bucket = Bucket.GENERIC)
        else if (labels.size >= 4) sink.add(R.string.scam_reason_subdomains, 15, bucket = Bucket.GENERIC)

        // Worked example: for "mail.google.co.uk" the registrable domain is "google.co.uk", the
        // label is "google" and the TLD is "uk". For an IPv4 host the last two octets are used
        // instead.
        val registrable = registrableDomain(host)
        val registrableLabel = registrable.substringBefore('.')
        val tld = registrable.substringAfterLast('.', "")
        // The TLD comes from the registrable domain, so for a multi-part suffix only the final
        // label, such as "uk", is tested.
        if (tld in ABUSE_TLDS) sink.add(R.string.scam_reason_suspicious_tld, 20, arrayOf(tld), Bucket.GENERIC)
        // The length, hyphen and digit checks look only at the registrable label, so long or
        // digit-heavy subdomains do not trigger them.
        if (registrableLabel.length >= 25) sink.add(R.string.scam_reason_long_host, 15, bucket = Bucket.GENERIC)
        if (registrableLabel.count { it == '-' } >= 3) sink.add(R.string.scam_reason_hyphens, 15, bucket = Bucket.GENERIC)
        if (registrableLabel.count { it.isDigit() } >= 4) sink.add(R.string.scam_reason_many_digits, 18, bucket = Bucket.GENERIC)
        // Any explicit port outside STANDARD_PORTS is flagged, and the port string is shown as the
        // finding argument.
        if (parsed.port != null && parsed.port !in STANDARD_PORTS) {
            sink.add(R.string.scam_reason_nonstandard_port, 15, arrayOf(parsed.port), Bucket.GENERIC)
        }
        when {
            // Length is measured on the raw link text, query included. 200 characters or more adds
            // 18; 120 to 199 adds 10.
            rawLink.length >= 200 -> sink.add(R.string.scam_reason_long_url, 18, bucket = Bucket.GENERIC)
            rawLink.length >= 120 -> sink.add(R.string.scam_reason_long_url, 10, bucket = Bucket.GENERIC)
        }
        // The suffix must be the whole host or follow a dot, so "notgithub.io" is not treated as
        // "github.io".
        if (RISKY_HOST_SUFFIXES.any { host == it || host.endsWith(".$it") }) {
            sink.add(R.string.scam_reason_free_host, 22, bucket = Bucket.GENERIC)
        }
        if (registrable in SHORTENERS) sink.add(R.string.scam_reason_shortener, 25, bucket = Bucket.GENERIC)

        // ── file / payload ─────────────────────────────────────────────────
        val path = parsed.path
        // The path never includes the query, so "/setup.exe?x=1" still yields the file name
        // "setup.exe". A trailing slash gives an empty name and no extension.
        val fileName = path.substringAfterLast('/').lowercase(Locale.US)
        // substringAfterLast with an empty default gives "" when the name has no dot, and "" is in
        // neither extension set.
        val ext = fileName.substringAfterLast('.', "")
        when {
            // A name such as "doc.pdf.exe" scores both this 45 and the double-extension 45, giving
            // 90 malware.
            ext in DANGEROUS_FILE_EXT -> sink.add(R.string.scam_reason_dangerous_file, 45, arrayOf(ext), Bucket.MALWARE)
            ext in SCRIPT_FILE_EXT -> sink.add(R.string.scam_reason_script_file, 25, arrayOf(ext), Bucket.MALWARE)
        }
        // Runs independently of the single-extension check above and passes the matched pair, such
        // as ".pdf.exe", as the argument.
        DOUBLE_EXTENSION.find(fileName)?.let {
            sink.add(R.string.scam_reason_double_extension, 45, arrayOf(it.value), Bucket.MALWARE)
        }

        // ── query / path semantics ─────────────────────────────────────────
        if (hasOpenRedirect(parsed.query)) sink.add(R.string.scam_reason_open_redirect, 25, bucket = Bucket.PHISHING)

        // Each token in CREDENTIAL_TOKENS is counted once at most, and 12 points per hit reach the
        // 30-point cap at three hits.
        val credentialHits = CREDENTIAL_TOKENS.count { pathQueryLower.contains(it) }
        if (credentialHits > 0) {
            sink.add(R.string.scam_reason_credential_path, minOf(credentialHits * 12, 30), bucket = Bucket.PHISHING)
        }
        // Fires on six or more consecutive percent-escapes, or 40 or more characters from the
        // letter, digit, '+' and '/' set. Because '/' is in that set, a long path made only of
        // letters and slashes also matches.
        if (Regex("""(?i)(?:%[0-9a-f]{2}){6,}|[a-z0-9+/]{40,}={0,2}""").containsMatchIn(parsed.path + parsed.query)) {
            sink.add(R.string.scam_reason_encoded_payload, 12, bucket = Bucket.GENERIC)
        }

        // ── brand spoofing ─────────────────────────────────────────────────
        val official = BRAND_BY_DOMAIN[registrable]
        // A registrable domain that belongs to a listed brand adds only a zero-weight note naming
        // the brand and skips every spoofing check.
        if (official != null) {
            sink.findings.add(ThreatFinding(R.string.scam_reason_official_domain, listOf(official), 0, FindingKind.LINK))
        } else {
            // All host labels are tested, subdomains and TLD included, so "paypal.example.com" is
            // caught through its "paypal" label.
            val hostLabels = host.split('.')
            // The finding argument is the lowercase brand key, unlike the capitalised name used
            // for the official-domain note.
            val labelHit = BRAND_TOKENS.firstOrNull { brand -> hostLabels.any { l -> labelMatchesBrand(l, brand) } }
            when {
                // A brand in the host (35) takes precedence; the 25-point path or query mention is
                // added only when no host label matched. Brands of five or more letters count as
                // any substring there.
                labelHit != null -> sink.add(R.string.scam_reason_brand_in_host, 35, arrayOf(labelHit), Bucket.PHISHING)
                // A short brand counts only as a word of its own, not inside an ordinary one.
                BRAND_TOKENS.any { b ->
                    if (b.length >= 5) pathQueryLower.contains(b) else b in pathQueryLower.split(Regex("[^a-z0-9]+"))
                } ->
                    sink.add(R.string.scam_reason_brand_impersonation, 25, bucket = Bucket.PHISHING)
            }

            // Only brands of five or more letters take part in typosquat and homoglyph matching.
            val longBrands = BRAND_TOKENS.filter { it.length >= 5 }
            // A label counts as a typosquat when its length is within one of the brand and it is
            // exactly one edit away. "paypa1" against "paypal" is one substitution, so it is
            // flagged with both the domain and the brand as arguments.
            val typo = longBrands.firstOrNull { b ->
                if (registrableLabel == b) return@firstOrNull false
                if (kotlin.math.abs(registrableLabel.length - b.length) > 1) return@firstOrNull false
                editDistance(registrableLabel, b) == 1
            }
            when {
                // The typosquat and homoglyph findings are mutually exclusive, and a typosquat
                // match is checked first.
                typo != null -> sink.add(R.string.scam_reason_typosquat, 45, arrayOf(registrable, typo), Bucket.PHISHING)
                else -> {
                    // Worked example: "rnicros0ft" is three edits from "microsoft", so it is not a
                    // typosquat. Its skeleton becomes "microsoft", which matches, so the 45-point
                    // homoglyph finding is added.
                    val skeleton = homoglyphSkeleton(registrableLabel)
                    // The skeleton is only compared when mapping changed something, so a label
                    // that already equals its skeleton never gets this finding.
                    if (skeleton != registrableLabel) {
                        val glyph = longBrands.firstOrNull { skeleton == it || editDistance(skeleton, it) <= 1 }
                        if (glyph != null) sink.add(R.string.scam_reason_homoglyph, 45, arrayOf(glyph), Bucket.PHISHING)
                    }
                }
            }
        }

        return LinkResult(
            displayUrl = rebuild(parsed),
            registrableDomain = registrable,
            findings = sink.findings.toList(),
            phishing = sink.phishing,
            malware = sink.malware,
            generic = sink.generic,
        )
    }

    // ── per-message analysis ────────────────────────────────────────────────

    private fun analyzeMessage(text: String): MessageResult {
        // Lowercasing with Locale.US keeps phrase matching independent of the device's language
        // settings.
        val lower = text.lowercase(Locale.US)
        val findings = mutableListOf<ThreatFinding>()
        val categoryScores = HashMap<ScamCategory, Int>()
        var score = 0

        for (rule in MESSAGE_RULES) {
            // Only the first matching phrase in the rule's list is reported, even if more of its
            // phrases appear.
            val hit = rule.phrases.firstOrNull { lower.contains(it) } ?: continue
            findings.add(ThreatFinding(rule.reasonRes, listOf(hit), rule.weight, FindingKind.TEXT))
            // Each category appears in only one rule, so this simply stores that rule's weight.
            categoryScores[rule.category] = (categoryScores[rule.category] ?: 0) + rule.weight
            score += rule.weight
        }

        // Adds 15 once to the message score but not to any category, so it cannot change topScore.
        URGENCY_PHRASES.firstOrNull { lower.contains(it) }?.let {
            findings.add(ThreatFinding(R.string.scam_reason_msg_urgency, listOf(it), 15, FindingKind.TEXT))
            score += 15
        }
        GENERIC_GREETINGS.firstOrNull { lower.contains(it) }?.let {
            findings.add(ThreatFinding(R.string.scam_reason_msg_greeting, listOf(it), 10, FindingKind.TEXT))
            score += 10
        }

        // When two categories tie, maxByOrNull returns whichever the HashMap iterates first; with
        // no hits the result is NONE and 0.
        val top = categoryScores.maxByOrNull { it.value }
        return MessageResult(findings, top?.key ?: ScamCategory.NONE, top?.value ?: 0, score)
    }

    // ── extraction ──────────────────────────────────────────────────────────

    private fun sanitize(input: String): String {
        // NFKC folds compatibility forms, such as fullwidth letters, into their plain equivalents.
        // If normalisation throws, the raw input is used unchanged.
        val nfkc = runCatching { Normalizer.normalize(input, Normalizer.Form.NFKC) }.getOrDefault(input)
        // Removes U+200B–U+200F, U+2060, U+FEFF and the soft hyphen U+00AD, which display as
        // nothing but would break regex and substring matches.
        return nfkc.replace(ZERO_WIDTH, "")
    }

    private fun extractLinks(text: String): List<String> {
        // The LinkedHashSet removes repeated identical links while keeping the order they first
        // appear in.
        val out = LinkedHashSet<String>()
        URL_REGEX.findAll(text).forEach { m ->
            val v = m.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '>', '"', '\'')
            if (v.length > 8) out.add(v)
        }
        // The scheme-less fallback runs only when no regex link survived, so bare domains are
        // ignored in text that also contains a full URL.
        if (out.isNotEmpty()) return out.toList()

        // Fallback: scheme-less domain mentions.
        for (token in text.split(Regex("\\s+"))) {
            // Brackets, quotes and sentence punctuation are stripped from both ends, so
            // "(example.com/login.)" becomes "example.com/login".
            val clean = token.trim('(', ')', '[', ']', '<', '>', '"', '\'', '.', ',', ';', ':', '!', '?')
            if (clean.length < 4) continue
            // Tokens containing '@' are skipped, so e-mail addresses are never treated as domains.
            if ('@' in clean) continue
            if ('.' !in clean) continue
            val domainPart = clean.substringBefore('/')
            val tld = domainPart.substringAfterLast('.', "").lowercase(Locale.US)
            // Worked example: for "example.com/login" the domain part is "example.com" with TLD
            // "com", which is known. A version string like "v1.2" fails here because "2" is not a
            // listed TLD.
            if (tld !in KNOWN_TLDS) continue
            if (!HOST_TOKEN.matches(domainPart)) continue
            out.add("https://$clean")
        }
        return out.toList()
    }

    // ── url parsing helpers ─────────────────────────────────────────────────

    private fun parseLink(raw: String): ParsedLink? {
        // Surrounding whitespace is trimmed first, and that trimmed string is also the source of
        // the lowercase copy stored in the result.
        val s0 = raw.trim()
        if (s0.isEmpty()) return null

        // A "://" at position 0 is not treated as a scheme separator, because schemeSep must be
        // greater than zero.
        val schemeSep = s0.indexOf("://")
        val scheme: String
        val rest: String
        if (schemeSep > 0) {
            scheme = s0.substring(0, schemeSep).lowercase(Locale.US)
            rest = s0.substring(schemeSep + 3)
        } else {
            scheme = "https"
            rest = s0
        }
        if (rest.isBlank()) return null

        // authority ends at the first / ? #
        val authEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) rest.length else it }
        // The authority runs up to the first '/', '?' or '#', and everything after it is split
        // into path and query below.
        val authority = rest.substring(0, authEnd)
        val afterAuth = rest.substring(authEnd)

        val path: String
        val query: String
        // When a '?' exists, the query keeps everything after it, including any "#fragment".
        // Without a '?', the fragment is cut off the path.
        val q = afterAuth.indexOf('?')
        if (q >= 0) {
            path = afterAuth.substring(0, q)
            query = afterAuth.substring(q + 1)
        } else {
            path = afterAuth.substringBefore('#')
            query = ""
        }

        // strip userinfo + fragment from authority
        val hostPort = authority.substringAfterLast('@').substringBefore('#')
        // Worked example: "[::1]:8443" has its ']' before the last colon, so the port is 8443 and
        // the host is "[::1]". For "[::1]" alone the ']' comes after the last colon, so no port is
        // split off.
        var host = hostPort
        var port: String? = null
        // indexOf(']') returns -1 when there is no bracket, which always passes the check, so a
        // plain "host:port" splits normally.
        val colon = hostPort.lastIndexOf(':')
        if (colon > 0 && hostPort.indexOf(']') < colon) { // not inside an IPv6 literal
            port = hostPort.substring(colon + 1)
            host = hostPort.substring(0, colon)
        }
        // A trailing dot is removed and the host is lowercased, so "Example.COM." becomes
        // "example.com" before any table lookup.
        host = host.trimEnd('.').lowercase(Locale.US)
        if (host.isBlank()) return null

        return ParsedLink(
            scheme = scheme,
            authority = authority,
            host = host,
            port = port,
            path = path,
            query = query,
            lower = s0.lowercase(Locale.US),
        )
    }

    /**
     * Keeps the original authority, userinfo included, so a displayed URL still shows any '@'
     * trick. The fragment is never added back.
     */
    private fun rebuild(parsed: ParsedLink): String {
        val sb = StringBuilder()
        sb.append(parsed.scheme.lowercase(Locale.US)).append("://")
        sb.append(parsed.authority)
        if (parsed.path.isNotBlank()) sb.append(parsed.path)
        if (parsed.query.isNotBlank()) sb.append('?').append(parsed.query)
        return sb.toString()
    }

    /**
     * Only dotted IPv4 is recognised; IPv6 literals and numeric forms without dots are not.
     */
    private fun isIp(host: String): Boolean = IPV4.matches(host)

    /**
     * Returns true as soon as one redirect-style key carries an absolute or protocol-relative
     * target; later pairs are not examined.
     */
    private fun hasOpenRedirect(query: String): Boolean {
        if (query.isBlank()) return false
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=').lowercase(Locale.US).trim()
            if (key !in OPEN_REDIRECT_PARAMS) continue
            // URLDecoder also turns '+' into a space. A malformed escape makes it throw, and then
            // the raw value is checked instead.
            val value = runCatching { URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }
                .getOrDefault(pair.substringAfter('=', ""))
                .lowercase(Locale.US)
            // Worked example: "next=%2F%2Fevil.example" decodes to "//evil.example" and returns
            // true, and "dest=example.com/x" matches the domain pattern. "return=home" fails every
            // test.
            if (value.contains("http") || value.startsWith("//") || Regex("""^[a-z0-9-]+(?:\.[a-z0-9-]+)*\.[a-z]{2,}(?:[/:?#]|$)""").containsMatchIn(value)) {
                return true
            }
        }
        return false
    }

    // ── domain / brand helpers ──────────────────────────────────────────────

    /** Registrable domain of [host], honouring multi-part public suffixes. */
    private fun registrableDomain(host: String): String {
        // Worked example: "a.b.example.com" gives "example.com" and "mail.google.co.uk" gives
        // "google.co.uk". Hosts of one or two labels are returned as they are.
        val h = host.lowercase(Locale.US).trimEnd('.')
        val labels = h.split('.').filter { it.isNotBlank() }
        if (labels.size <= 2) return labels.joinToString(".")
        val lastTwo = labels.takeLast(2).joinToString(".")
        return if (lastTwo in MULTI_PART_SUFFIXES) labels.takeLast(3).joinToString(".") else lastTwo
    }

    /**
     * Matches the brand as the whole label or as one part split on '-' or '_'.
     * "secure-paypal-login" matches "paypal", but "mypaypal" does not.
     */
    private fun labelMatchesBrand(label: String, brand: String): Boolean {
        if (label == brand) return true
        if (label.startsWith("$brand-") || label.startsWith("${brand}_")) return true
        if (label.endsWith("-$brand") || label.endsWith("_$brand")) return true
        val parts = label.split('-', '_')
        return brand in parts
    }

    /**
     * Digit and symbol lookalikes from HOMOGLYPHS are mapped first, then "rn" becomes "m", "vv"
     * becomes "w" and hyphens and underscores are removed. That order lets "rnicros0ft" end up as
     * "microsoft".
     */
    private fun homoglyphSkeleton(label: String): String {
        var s = label.lowercase(Locale.US)
        for ((from, to) in HOMOGLYPHS) s = s.replace(from, to)
        return s.replace("rn", "m").replace("vv", "w").replace("-", "").replace("_", "")
    }

    /** Damerau–Levenshtein (optimal-string-alignment) distance with a small cap. */
    private fun editDistance(a: String, b: String): Int {
        // Returns 99 when the lengths differ by more than two; callers only compare the result
        // with 1, so that value simply means "not close".
        if (a == b) return 0
        if (kotlin.math.abs(a.length - b.length) > 2) return 99
        val m = a.length
        val n = b.length
        // Fills the whole (m+1)×(n+1) table; the first row and column hold the cost of building
        // each prefix from an empty string.
        val d = Array(m + 1) { IntArray(n + 1) }
        for (i in 0..m) d[i][0] = i
        for (j in 0..n) d[0][j] = j
        for (i in 1..m) {
            for (j in 1..n) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(
                    d[i - 1][j] + 1,
                    d[i][j - 1] + 1,
                    d[i - 1][j - 1] + cost,
                )
                // The transposition step lets two swapped neighbouring characters cost one edit,
                // so "paypla" is distance 1 from "paypal" rather than 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
                }
            }
        }
        // The bottom-right cell holds the distance between the two full strings.
        return d[m][n]
    }
}
