/*
 * Import, export and merge logic for the vault's passwords, bank cards, addresses, passkeys and
 * files, together with the helpers behind it: detection of installed browsers and autofill-capable
 * apps, card-network guessing, and website-to-host normalization used for titles and logos.
 * Parsers turn CSV, JSON or ZIP input into entry objects with new or carried-over ids and a null
 * folder. Exporters turn entry lists into CSV, JSON or ZIP. Each merge function returns a copied
 * VaultSnapshot with non-duplicate incoming entries appended by a per-type identity key. Password
 * import sends every row through resolveWebsiteForBranding, which chains singleWebsiteHost,
 * registrableHostOf and the curated brand tables, so changing host normalization also changes
 * deduplication and inferred titles. The files ZIP relies on manifest.json being written first,
 * because the importer keeps only file entries already named by a manifest it has read.
 */
package com.veldevan.privacypro.data.vault

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.veldevan.privacypro.R
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Lists the catalogued browsers that can open web links. Packages answering a browsable VIEW
 * intent for either scheme are matched against KnownBrowsers, and packages not in the catalogue
 * are dropped. The result is sorted by lowercase label, so its order does not follow the query
 * order.
 */
internal fun detectInstalledBrowsers(context: Context): List<InstalledBrowser> {
    val pm = context.packageManager
    // Both https and http are queried so that a browser whose filter covers only one scheme is
    // still found; the URI only has to be a valid web URL.
    val viewHttps = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
    val viewHttp = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)

    fun queryPackages(intent: Intent): List<String> {
        // MATCH_ALL turns off platform-side filtering of the results, while MATCH_DEFAULT_ONLY
        // keeps only activities that accept the DEFAULT category.
        val flags = PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_ALL
        // Any exception from the package manager yields an empty list for that intent, so one
        // failing query does not abort detection.
        return runCatching {
            // From API 33 the int-flag overload is deprecated, so the flags are wrapped in
            // ResolveInfoFlags; older releases take the plain int.
            val resolved: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, flags)
            }
            // Several activities of one app can match, so package names are deduplicated here;
            // results without activityInfo are skipped.
            resolved.mapNotNull { it.activityInfo?.packageName }.distinct()
        }.getOrDefault(emptyList())
    }

    // A package that answers both schemes appears in both lists, hence the second distinct.
    val packages = (queryPackages(viewHttps) + queryPackages(viewHttp)).distinct()
    val found = linkedSetOf<String>()
    val out = mutableListOf<InstalledBrowser>()
    // Catalogue matching compares package names ignoring case, and the first catalogue row with
    // that package wins.
    packages.forEach { pkg ->
        val known = KnownBrowsers.firstOrNull { it.packageName.equals(pkg, ignoreCase = true) } ?: return@forEach
        // found holds catalogue keys, so a key reached twice is listed only once.
        if (!found.add(known.key)) return@forEach
        // The installed app's own label is preferred. A lookup failure or a blank label falls back
        // to the catalogue label, and copy keeps the catalogue's icon and instructions either way.
        val label = runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull()?.takeIf { it.isNotBlank() }
        out.add(known.copy(label = label ?: known.label))
    }
    return out.sortedBy { it.label.lowercase() }
}

/**
 * Password manager profiles used by detectInstalledPasswordManagers: a key, a display label, every
 * package name the app may ship under, an instructions string, and optionally canOpenApp or
 * exportDomain. Profiles with an exportDomain use the shared web instructions, which later receive
 * the label and that domain as format arguments.
 */
private val KnownPasswordManagers = listOf(
    PasswordManagerProfile("bitwarden", "Bitwarden", setOf("com.x8bit.bitwarden"), R.string.vault_pm_instructions_bitwarden, canOpenApp = true),
    PasswordManagerProfile("dashlane", "Dashlane", setOf("com.dashlane"), R.string.vault_pm_instructions_dashlane, canOpenApp = true),
    PasswordManagerProfile("stickypassword", "Sticky Password", setOf("com.stickypassword.android"), R.string.vault_pm_instructions_stickypassword, canOpenApp = true),
    PasswordManagerProfile("1password", "1Password", setOf("com.onepassword.android", "com.agilebits.onepassword", "com.onepassword"), R.string.vault_pm_instructions_1password),
    PasswordManagerProfile("keepass", "", setOf("", "", ""), R.string.vault_pm_instructions_keepass),
    PasswordManagerProfile("samsungpass", "Samsung Pass", setOf("com.samsung.android.samsungpass"), R.string.vault_pm_instructions_samsungpass),
    PasswordManagerProfile("lastpass", "LastPass", setOf("com.lastpass.lpandroid"), R.string.vault_pm_instructions_web, exportDomain = "lastpass.com"),
    PasswordManagerProfile("nordpass", "NordPass", setOf("com.nordpass.android.app.passwordmanager"), R.string.vault_pm_instructions_web, exportDomain = "nordpass.com"),
    PasswordManagerProfile("keeper", "Keeper", setOf("com.keepersecurity.passwordmanager"), R.string.vault_pm_instructions_web, exportDomain = "keepersecurity.com"),
    PasswordManagerProfile("enpass", "Enpass", setOf("io.enpass.app"), R.string.vault_pm_instructions_web, exportDomain = "enpass.io"),
    PasswordManagerProfile("roboform", "RoboForm", setOf("com.siber.roboform"), R.string.vault_pm_instructions_web, exportDomain = "roboform.com"),
    PasswordManagerProfile("protonpass", "Proton Pass", setOf("proton.android.pass"), R.string.vault_pm_instructions_web, exportDomain = "proton.me/pass"),
    PasswordManagerProfile("kaspersky", "Kaspersky Password Manager", setOf("com.kaspersky.passwordmanager"), R.string.vault_pm_instructions_web, exportDomain = "my.kaspersky.com"),
    PasswordManagerProfile("norton", "Norton Password Manager", setOf("com.symantec.passwordmanager"), R.string.vault_pm_instructions_web, exportDomain = "my.norton.com"),
    PasswordManagerProfile("avira", "Avira Password Manager", setOf("com.avira.passwordmanager"), R.string.vault_pm_instructions_web, exportDomain = "avira.com"),
    PasswordManagerProfile("safeincloud", "SafeInCloud", setOf("com.safeincloud.password", "com.safeincloud"), R.string.vault_pm_instructions_web, exportDomain = "safeincloudapp.com"),
    PasswordManagerProfile("", "", setOf(""), R.string.vault_pm_instructions_web, exportDomain = ""),
)

/** System helpers that declare AutofillService but are not password managers. */
private val IgnoredAutofillPackages = setOf(
    "com.google.android.gms",
    "com.google.android.gms.persistent",
)

/**
 * Finds every installed app that exposes a service for the platform autofill action, other than
 * this app and the ignored system helpers, and describes each one for the import screen. Unknown
 * packages are still listed, with generic instructions and a label derived from the package name;
 * catalogued packages get their profile's data.
 */
internal fun detectInstalledPasswordManagers(context: Context): List<InstalledPasswordManager> {
    val pm = context.packageManager
    @Suppress("DEPRECATION")
    val autofillServices = runCatching {
        // This is the action that autofill services declare in their manifest intent filter, the
        // same value as AutofillService.SERVICE_INTERFACE.
        val intent = Intent("android.service.autofill.AutofillService")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            pm.queryIntentServices(intent, 0)
        }
    }.getOrDefault(emptyList())

    val selfPackage = context.packageName
    // Insertion-ordered set, so an app that exposes several autofill services is counted once.
    val detectedPackages = linkedSetOf<String>()
    autofillServices.forEach { resolveInfo ->
        val svc = resolveInfo.serviceInfo?.packageName ?: return@forEach
        // Skip self and OS-blessed system autofill helpers.
        if (svc.equals(selfPackage, ignoreCase = true)) return@forEach
        if (IgnoredAutofillPackages.any { it.equals(svc, ignoreCase = true) }) return@forEach
        detectedPackages.add(svc)
    }

    val out = mutableListOf<InstalledPasswordManager>()
    // A package matches a profile when it equals any of the profile's package names, ignoring
    // case.
    detectedPackages.forEach { pkg ->
        val known = KnownPasswordManagers.firstOrNull { p -> p.packages.any { it.equals(pkg, ignoreCase = true) } }
        val appLabel = runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull()?.takeIf { it.isNotBlank() }
        // Label order is the installed app label, then the profile label, then the last package
        // segment capitalized, e.g. org.example.vault becomes Vault.
        val label = appLabel ?: known?.label ?: pkg.substringAfterLast('.').replaceFirstChar { it.uppercaseChar() }
        // Instruction arguments exist only for profiles with an exportDomain and are passed in the
        // order label, domain.
        val exportDomain = known?.exportDomain
        // Unknown packages get the package name as key, the generic other-instructions string and
        // canOpenApp = true; the icon is looked up per package and stays null if that lookup
        // throws.
        out.add(
            InstalledPasswordManager(
                key = known?.key ?: pkg,
                label = label,
                packageName = pkg,
                // Icon of the installed package itself.
                icon = runCatching { pm.getApplicationIcon(pkg) }.getOrNull(),
                instructionsRes = known?.instructionsRes ?: R.string.vault_pm_instructions_other,
                instructionsArgs = if (exportDomain != null) listOf(label, exportDomain) else emptyList(),
                canOpenApp = known?.canOpenApp ?: true,
            )
        )
    }
    return out.sortedBy { it.label.lowercase() }
}

/**
 * Starts the launcher activity of a package and reports whether that happened. It returns false
 * when the package has no launch intent or when startActivity throws.
 */
internal fun launchAppPackage(context: Context, packageName: String): Boolean {
    val launch = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
    return runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
        // application context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
        true
    }.getOrDefault(false)
}

/** Drawable resource ID of the bundled brand logo for a card brand name (Visa / Mastercard / …). */
internal fun cardBrandLogoRes(brand: String?): Int = when (brand?.uppercase()) {
    "VISA" -> R.drawable.vault_logo_visa
    "MASTERCARD" -> R.drawable.vault_logo_mastercard
    "AMEX" -> R.drawable.vault_logo_amex
    "DISCOVER" -> R.drawable.vault_logo_discover
    "DINERS" -> R.drawable.vault_logo_diners
    "JCB" -> R.drawable.vault_logo_jcb
    "UNIONPAY" -> R.drawable.vault_logo_unionpay
    else -> R.drawable.vault_logo_card_other
}

/** Reference-free BIN→brand detector covering Visa, MC, Amex, Discover, Diners, JCB, UnionPay. */
internal fun detectCardBrandFromBin(binPrefix: String): CardBrand {
    // Only digits count, and at most eight of them, so separators are ignored: "5105-1051" becomes
    // 51051051.
    val digits = binPrefix.filter { it.isDigit() }.take(8)
    // Fewer than four digits is too short to decide, so the result is OTHER.
    if (digits.length < 4) return CardBrand.OTHER
    val first = digits.take(1).toIntOrNull() ?: 0
    val firstTwo = digits.take(2).toIntOrNull() ?: 0
    val firstThree = digits.take(3).toIntOrNull() ?: 0
    val firstFour = digits.take(4).toIntOrNull() ?: 0
    // With fewer than six digits firstSix is just the shorter number. For example, digits 2221
    // give 2221, so the six-digit ranges only match when six or more digits are present.
    val firstSix = digits.take(6).toIntOrNull() ?: 0
    // Branches are tried top to bottom and the first match wins, so overlapping prefixes resolve
    // by order. 62212600 has firstSix 622126 and returns DISCOVER before the 62 test is reached,
    // while 62000000 falls through to UNIONPAY.
    return when {
        first == 4 -> CardBrand.VISA
        // Two ranges apply here: a two-digit prefix from 51 to 55, or a six-digit prefix from
        // 222100 to 272099. For example, 23000012 gives firstSix 230000 and matches.
        firstTwo in 51..55 || firstSix in 222100..272099 -> CardBrand.MASTERCARD
        firstTwo == 34 || firstTwo == 37 -> CardBrand.AMEX
        firstFour == 6011 || firstTwo == 65 || firstSix in 622126..622925 || firstThree in 644..649 -> CardBrand.DISCOVER
        firstTwo == 36 || firstTwo == 38 || firstFour in 3000..3059 || firstFour == 3095 || firstFour in 3600..3649 || firstFour in 3900..3959 -> CardBrand.DINERS
        firstFour in 3528..3589 -> CardBrand.JCB
        first == 6 && firstTwo == 62 -> CardBrand.UNIONPAY
        else -> CardBrand.OTHER
    }
}

/** Detects a card brand from a free-text name (e.g. user's card label). Used as a fallback when the BIN gives no brand. */
internal fun detectCardBrandFromLabel(label: String, holder: String): CardBrand {
    // Label and holder are joined with a space, lowercased and searched by substring in a fixed
    // order. The first keyword hit wins, so text naming two networks gets the earlier one.
    val haystack = "$label $holder".lowercase()
    // The bare word master counts only with a space on each side. Label "Gold Master" with holder
    // "User One" gives "gold master user one" and matches, but a label that is just "Master" does
    // not, because the text starts with it.
    return when {
        "visa" in haystack -> CardBrand.VISA
        "mastercard" in haystack || "master card" in haystack || "master-card" in haystack || " master " in haystack -> CardBrand.MASTERCARD
        "amex" in haystack || "american express" in haystack -> CardBrand.AMEX
        "discover" in haystack -> CardBrand.DISCOVER
        "diners" in haystack || "diner's" in haystack -> CardBrand.DINERS
        "jcb" in haystack -> CardBrand.JCB
        "unionpay" in haystack || "union pay" in haystack -> CardBrand.UNIONPAY
        else -> CardBrand.OTHER
    }
}

/** Resolves an up-to-date brand for a card, falling back to label sniffing and stored brand. */
internal fun resolveCardBrand(entry: VaultBankCardEntry): String {
    // BIN detection comes first; runCatching turns any exception into a fall-through to the label
    // check.
    val fromBin = runCatching { detectCardBrandFromBin(entry.binPrefix) }.getOrNull()
    if (fromBin != null && fromBin != CardBrand.OTHER) return fromBin.name
    val fromLabel = detectCardBrandFromLabel(entry.label, entry.holderName)
    if (fromLabel != CardBrand.OTHER) return fromLabel.name
    // When neither detector decides, the stored brand is kept, and a blank stored brand becomes
    // OTHER.
    return entry.brand.ifBlank { "OTHER" }
}


/** Every website listed in a stored value. */
internal fun websiteUrls(raw: String): List<String> = raw
    .replace(',', ' ')
    .split(Regex("\\s+"))
    .map { it.trim() }
    .filter { it.isNotBlank() }

/** Distinct normalized hosts, one per saved website. */
internal fun websiteHosts(raw: String): List<String> = buildList {
    websiteUrls(raw).forEach { entry ->
        val host = singleWebsiteHost(entry) ?: return@forEach
        if (none { it.equals(host, ignoreCase = true) }) add(host)
    }
}

/**
 * First host found in a raw website string (full URL, host, or a list of them).
 * Returns null if the input is blank or has no parsable host.
 */
internal fun normalizeWebsiteToHost(raw: String): String? = websiteHosts(raw).firstOrNull()

private fun singleWebsiteHost(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return null
    // Without a scheme the text parses as a path and Uri.host would be null.
    val withScheme = if (!VaultUrlScheme.containsMatchIn(trimmed)) "https://$trimmed" else trimmed
    val uri = runCatching { Uri.parse(withScheme) }.getOrNull() ?: return null
    // A blank host returns null before the cleanup chain runs; trimStart('.') keeps a leading dot
    // out of the result.
    val host = uri.host?.trim().orEmpty().trimStart('.').ifBlank { return null }
        .removePrefix("www.")
        .substringAfterLast('@')
        .substringBefore(':')
        .trim()
        .trim('.')
    if (host.isBlank()) return null
    // Any other character, such as a space, means the token was not a host.
    if (!host.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }) return null
    return if (host.contains('.')) host else host + ".com"
}

/** Registrable hostname like `google.com` for `accounts.google.com`, `m.youtube.com`, etc. */
internal fun registrableHostOf(host: String): String {
    // Finds the registrable part by counting labels: normally the last two, or the last three when
    // the second-to-last label is a listed second-level suffix. For example, a.b.example.com gives
    // example.com and shop.example.co.uk gives example.co.uk. A single-label host is returned as
    // given.
    val parts = host.split('.').filter { it.isNotBlank() }
    if (parts.size >= 3 && parts[parts.size - 2] in VaultSecondLevelSuffixes) {
        return parts.takeLast(3).joinToString(".")
    }
    return if (parts.size >= 2) parts.takeLast(2).joinToString(".") else host
}

/**
 * Returns the registrable host of a raw website string (see [registrableHostOf]).
 * Returns null only when the input cannot be parsed as a host at all.
 */
internal fun websiteRegistrableHost(raw: String): String? {
    val host = normalizeWebsiteToHost(raw) ?: return null
    return registrableHostOf(host)
}

/**
 * Prefixes a bare registrable host with the first word of the title when that word is a known host prefix,
 * e.g. title `Mail` + website `google.com` → `mail.google.com`. Hosts that already have a subdomain are kept.
 */
internal fun websiteHostWithServicePrefix(website: String, title: String): String? {
    // The title is normalized and its first word is the service candidate. The prefix is added
    // only when that word is in VaultHostPrefixWords and the host equals its own registrable form.
    val host = normalizeWebsiteToHost(website) ?: return null
    val service = vaultNormalizeBrandingText(title).substringBefore(' ').trim()
    // A title that normalizes to nothing leaves the host unchanged.
    if (service.isEmpty()) return host
    // shop.example.com is not its own registrable host, so it is returned unchanged whatever the
    // title says.
    return if (service in VaultHostPrefixWords && host == registrableHostOf(host)) "$service.$host" else host
}

/** First candidate logo URL for a website, or null when no host can be parsed. */
internal fun websiteLogoUrl(website: String): String? = websiteLogoUrls(website).firstOrNull()

/**
 * Lowercases, spells & as " and ", turns every character outside a-z, 0-9 and space into a space,
 * then collapses runs of spaces: "Fish & Chips Shop!" becomes "fish and chips shop". Letters
 * outside a-z are removed by the same rule.
 */
private fun vaultNormalizeBrandingText(raw: String): String = raw
    .lowercase()
    .replace("&", " and ")
    .replace(Regex("[^a-z0-9 ]"), " ")
    .trim()
    .replace(Regex("\\s+"), " ")

/**
 * Returns candidate logo hosts, most specific brand first: a curated override, then the
 * registrable host, then the full host, without repeats. For example, mail.example.com with no
 * override yields example.com, then mail.example.com.
 */
private fun candidateLogoHosts(website: String): List<String> {
    val host = normalizeWebsiteToHost(website) ?: return emptyList()
    return listOfNotNull(VaultLogoHostOverrides[host], registrableHostOf(host), host).distinct()
}

/** Ordered fallback icon sources: brand-domain favicon → other provider → generic site favicon. */
internal fun websiteLogoUrls(website: String): List<String> = buildList {
    // Every candidate host contributes the same five URLs in provider order. All sources for the
    // first candidate therefore come before any for the second, ending with the site's own
    // /favicon.ico.
    candidateLogoHosts(website).forEach { siteHost ->
        val encodedHost = Uri.encode(siteHost)
        val queryEncodedHost = URLEncoder.encode(siteHost, "UTF-8")
        addAll(
            listOf(
                "https://t3.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=" +
                    URLEncoder.encode("https://$siteHost", "UTF-8") + "&size=128",
                "https://www.google.com/s2/favicons?domain=$queryEncodedHost",
                "https://icons.duckduckgo.com/ip3/$encodedHost.ico",
                "https://icon.horse/icon/$encodedHost",
                "https://$siteHost/favicon.ico",
            ),
        )
    }
}.distinct()

/** Host found in the text, or the host of the first known brand keyword the text contains. */
internal fun inferKnownWebsiteFromText(raw: String): String? {
    // Text that already parses as a host wins. Because a single word without spaces also parses
    // and comes back with .com, the keyword lookup is reached only for text the host parser
    // rejects.
    normalizeWebsiteToHost(raw)?.let { return it }
    // Keywords were normalized the same way when the list was built, so both sides are compared in
    // normalized form.
    val normalized = vaultNormalizeBrandingText(raw)
    if (normalized.isBlank()) return null
    // The list is sorted longest first, so contains() picks the most specific keyword: text
    // containing a two-word keyword matches it before its shorter one-word keyword.
    return VaultKnownBrandKeywords.firstOrNull { (keyword, _) ->
        normalized == keyword || normalized.contains(keyword)
    }?.second
}

/** Website used for branding, inferred from the URL, title or username when needed. */
internal fun resolveWebsiteForBranding(
    website: String,
    title: String = "",
    username: String = "",
): String {
    // Tries each step in turn and stops at the first success. First comes the first host in the
    // website field, then a host or brand keyword from the title, then the domain of an
    // e-mail-like username unless it is a common mailbox provider, then a brand keyword from the
    // username. Each hit goes through the title's service prefix, and if nothing matches the
    // original website string is returned unchanged.
    websiteHosts(website).forEach { host -> return resolveWebsiteForBrandingPrefixed(title, host) }

    inferKnownWebsiteFromText(title)?.let { return resolveWebsiteForBrandingPrefixed(title, it) }

    username.substringAfter('@', "")
        .substringBefore('>')
        .trim()
        .takeIf { it.isNotBlank() }
        ?.let { emailDomain ->
            normalizeWebsiteToHost(emailDomain)
                ?.takeUnless { it in setOf("gmail.com", "outlook.com", "hotmail.com", "", "", "icloud.com") }
                ?.let { return resolveWebsiteForBrandingPrefixed(title, it) }
        }

    inferKnownWebsiteFromText(username)?.let { return resolveWebsiteForBrandingPrefixed(title, it) }
    return website
}

/**
 * Falls back to the bare host when the prefix step cannot parse it.
 */
private fun resolveWebsiteForBrandingPrefixed(title: String, host: String): String =
    websiteHostWithServicePrefix(host, title) ?: host

// ---------- Title inference (CSV imports without a Name column) ----------

/** Friendly site name: a curated name when known, otherwise the capitalized main label of the host. */
internal fun websiteDisplayName(website: String): String? {
    // Curated names are tried for the full host, then for its last two labels. Otherwise the main
    // label is used, stepping over a second-level suffix, with dashes and underscores as word
    // breaks. For example, shop.example.co.uk has no curated name, its second-to-last label co is
    // a suffix, so the result is Example; my-cool_site.com gives My Cool Site.
    val host = normalizeWebsiteToHost(website) ?: return null
    VaultKnownSiteNames[host]?.let { return it }
    val parts = host.split('.').filter { it.isNotBlank() }
    if (parts.isEmpty()) return null
    if (parts.size >= 3) {
        VaultKnownSiteNames[parts.takeLast(2).joinToString(".")]?.let { return it }
    }
    if (parts.size == 1) return parts[0].replaceFirstChar { it.uppercaseChar() }
    val secondLast = parts.size - 2
    // Step over a second-level suffix to reach the main label.
    val mainLabel = parts[if (secondLast > 0 && parts[secondLast] in VaultSecondLevelSuffixes) parts.size - 3 else secondLast]
    if (mainLabel.isBlank()) return null
    val words = mainLabel.replace('-', ' ').replace('_', ' ').split(' ').filter { it.isNotBlank() }
    return words.joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }.takeIf { it.isNotBlank() }
}

/** Curated display names for known hosts. */
private val VaultKnownSiteNames: Map<String, String> = mapOf(
    // Google ecosystem
    "google.com" to "Google", "gmail.com" to "Gmail", "youtube.com" to "YouTube",
    "googleusercontent.com" to "Google", "android.com" to "Android",
    // Meta / Social
    "facebook.com" to "Facebook", "messenger.com" to "Messenger", "instagram.com" to "Instagram",
    "whatsapp.com" to "WhatsApp", "" to "", "twitter.com" to "X (Twitter)",
    "tiktok.com" to "TikTok", "snapchat.com" to "Snapchat",
    "pinterest.com" to "Pinterest", "reddit.com" to "Reddit", "linkedin.com" to "LinkedIn",
    "discord.com" to "Discord", "discord.gg" to "Discord", "telegram.org" to "Telegram",
    "telegram.me" to "Telegram", "" to "Telegram", "signal.org" to "Signal",
    "line.me" to "LINE", "viber.com" to "Viber", "wechat.com" to "WeChat",
    "" to "WeChat",
    // E-commerce / Shopping
    "amazon.com" to "Amazon", "amazon.co.uk" to "Amazon", "amazon.de" to "Amazon",
    "amazon.in" to "Amazon", "" to "",
    "aliexpress.com" to "AliExpress", "alibaba.com" to "Alibaba",
    "walmart.com" to "Walmart", "shopify.com" to "Shopify", "" to "Etsy",
    "target.com" to "Target", "bestbuy.com" to "Best Buy",
    // Streaming / Media
    "netflix.com" to "Netflix", "spotify.com" to "Spotify", "disneyplus.com" to "Disney+",
    "" to "Hulu", "primevideo.com" to "Prime Video", "twitch.tv" to "Twitch",
    "soundcloud.com" to "SoundCloud", "deezer.com" to "Deezer",
    // Apple / Microsoft / Gaming
    "apple.com" to "Apple", "icloud.com" to "Apple iCloud", "microsoft.com" to "Microsoft",
    "" to "Microsoft", "outlook.com" to "Outlook", "office.com" to "Microsoft 365",
    "office365.com" to "Microsoft 365", "" to "", "xboxlive.com" to "Xbox",
    "playstation.com" to "PlayStation", "nintendo.com" to "Nintendo",
    "steampowered.com" to "Steam", "steamcommunity.com" to "Steam", "epicgames.com" to "Epic Games",
    "roblox.com" to "Roblox", "" to "",
    // Dev / Tech / Productivity
    "github.com" to "GitHub", "gitlab.com" to "GitLab", "bitbucket.org" to "Bitbucket",
    "stackoverflow.com" to "Stack Overflow", "gitkraken.com" to "GitKraken",
    "digitalocean.com" to "DigitalOcean", "linode.com" to "Linode", "heroku.com" to "Heroku",
    "vercel.com" to "Vercel", "netlify.com" to "Netlify", "cloudflare.com" to "Cloudflare",
    "namecheap.com" to "Namecheap", "godaddy.com" to "GoDaddy", "hostinger.com" to "Hostinger",
    // Payment / Finance / Crypto
    "paypal.com" to "PayPal", "stripe.com" to "Stripe", "coinbase.com" to "Coinbase",
    "binance.com" to "Binance", "kraken.com" to "Kraken", "" to "Wise",
    "revolut.com" to "Revolut", "payoneer.com" to "Payoneer",
    "skrill.com" to "Skrill", "chase.com" to "Chase", "bankofamerica.com" to "Bank of America",
    "wellsfargo.com" to "Wells Fargo", "" to "Citi", "americanexpress.com" to "American Express",
    "capitalone.com" to "Capital One", "" to "",
    "" to "", "" to "Standard Chartered",
    // Productivity / Communication / Storage / Design
    "dropbox.com" to "Dropbox", "" to "Box", "mega.nz" to "MEGA", "drive.google.com" to "Google Drive",
    "onedrive.live.com" to "OneDrive", "adobe.com" to "Adobe", "canva.com" to "Canva",
    "figma.com" to "Figma", "samsung.com" to "Samsung",
    "templatemonster.com" to "TemplateMonster", "notion.so" to "Notion",
    "slack.com" to "Slack", "zoom.us" to "Zoom",
    "trello.com" to "Trello", "asana.com" to "Asana",
    "atlassian.com" to "Atlassian", "" to "",
    // Travel / Web / News
    "booking.com" to "Booking.com", "agoda.com" to "Agoda",
    "expedia.com" to "Expedia", "" to "Uber", "" to "Lyft",
    "wikipedia.org" to "Wikipedia", "" to "", "" to "Bing",
    "quora.com" to "Quora", "medium.com" to "Medium",
    "tumblr.com" to "Tumblr", "wordpress.com" to "WordPress", "" to "",
    "squarespace.com" to "Squarespace",
    // Privacy / Misc
    "proton.me" to "Proton", "protonmail.com" to "Proton Mail", "tutanota.com" to "Tuta",
    "" to "", "salesforce.com" to "Salesforce", "hubspot.com" to "HubSpot",
    // AI / Learning
    "openai.com" to "OpenAI", "anthropic.com" to "Anthropic", "deepseek.com" to "DeepSeek",
    "grammarly.com" to "Grammarly", "duolingo.com" to "Duolingo", "coursera.org" to "Coursera",
    "udemy.com" to "Udemy", "khanacademy.org" to "Khan Academy", "nytimes.com" to "The New York Times",
    "" to "", "" to "",
    // Design
    "dribbble.com" to "Dribbble", "behance.net" to "Behance", "unsplash.com" to "Unsplash",
)

/** Second-level suffixes that make the registrable part of a host three labels long. */
private val VaultSecondLevelSuffixes = setOf(
    "co", "com", "net", "org", "gov", "edu",
    "ac", "or", "ne", "go", "ltd",
)

/**
 * Browser catalogue for detectInstalledBrowsers. Each row has a key used for deduplication, a
 * fallback label, a package name compared ignoring case, a brand icon and an instructions string.
 * Variants of one family share the icon and instructions but have their own keys, so each
 * installed variant is listed separately.
 */
private val KnownBrowsers = listOf(
    InstalledBrowser("chrome", "Chrome", "com.android.chrome", R.drawable.vault_browser_chrome, R.string.vault_browser_instructions_chrome),
    InstalledBrowser("chrome_beta", "Chrome Beta", "com.chrome.beta", R.drawable.vault_browser_chrome, R.string.vault_browser_instructions_chrome),
    InstalledBrowser("chrome_canary", "Chrome Canary", "com.chrome.canary", R.drawable.vault_browser_chrome, R.string.vault_browser_instructions_chrome),
    InstalledBrowser("chrome_dev", "Chrome Dev", "com.chrome.dev", R.drawable.vault_browser_chrome, R.string.vault_browser_instructions_chrome),
    InstalledBrowser("firefox", "Firefox", "org.mozilla.firefox", R.drawable.vault_browser_firefox, R.string.vault_browser_instructions_firefox),
    InstalledBrowser("firefox_beta", "Firefox Beta", "org.mozilla.firefox_beta", R.drawable.vault_browser_firefox, R.string.vault_browser_instructions_firefox),
    InstalledBrowser("firefox_nightly", "Firefox Nightly", "org.mozilla.fenix", R.drawable.vault_browser_firefox, R.string.vault_browser_instructions_firefox),
    InstalledBrowser("firefox_focus", "Firefox Focus", "org.mozilla.focus", R.drawable.vault_browser_firefox, R.string.vault_browser_instructions_firefox),
    InstalledBrowser("edge", "Microsoft Edge", "", R.drawable.vault_browser_edge, R.string.vault_browser_instructions_edge),
    InstalledBrowser("edge_beta", "Edge Beta", "com.microsoft.emmx.beta", R.drawable.vault_browser_edge, R.string.vault_browser_instructions_edge),
    InstalledBrowser("edge_canary", "Edge Canary", "com.microsoft.emmx.canary", R.drawable.vault_browser_edge, R.string.vault_browser_instructions_edge),
    InstalledBrowser("edge_dev", "Edge Dev", "com.microsoft.emmx.dev", R.drawable.vault_browser_edge, R.string.vault_browser_instructions_edge),
    InstalledBrowser("brave", "Brave", "com.brave.browser", R.drawable.vault_browser_brave, R.string.vault_browser_instructions_brave),
    InstalledBrowser("brave_beta", "Brave Beta", "com.brave.browser_beta", R.drawable.vault_browser_brave, R.string.vault_browser_instructions_brave),
    InstalledBrowser("brave_nightly", "Brave Nightly", "com.brave.browser_nightly", R.drawable.vault_browser_brave, R.string.vault_browser_instructions_brave),
    InstalledBrowser("opera", "Opera", "com.opera.browser", R.drawable.vault_browser_opera, R.string.vault_browser_instructions_opera),
    InstalledBrowser("opera_gx", "Opera GX", "", R.drawable.vault_browser_opera, R.string.vault_browser_instructions_opera),
    InstalledBrowser("opera_mini", "Opera Mini", "com.opera.mini.native", R.drawable.vault_browser_opera, R.string.vault_browser_instructions_opera),
    InstalledBrowser("samsung", "Samsung Internet", "com.sec.android.app.sbrowser", R.drawable.vault_browser_samsung, R.string.vault_browser_instructions_samsung),
    InstalledBrowser("samsung_beta", "Samsung Beta", "com.sec.android.app.sbrowser.beta", R.drawable.vault_browser_samsung, R.string.vault_browser_instructions_samsung),
    InstalledBrowser("duckduckgo", "DuckDuckGo", "com.duckduckgo.mobile.android", R.drawable.vault_browser_duckduckgo, R.string.vault_browser_instructions_duckduckgo),
    InstalledBrowser("vivaldi", "Vivaldi", "com.vivaldi.browser", R.drawable.vault_browser_vivaldi, R.string.vault_browser_instructions_vivaldi),
    InstalledBrowser("vivaldi_snapshot", "Vivaldi Snapshot", "com.vivaldi.browser.snapshot", R.drawable.vault_browser_vivaldi, R.string.vault_browser_instructions_vivaldi),
    InstalledBrowser("uc_intl", "UC Browser", "com.UCMobile.intl", R.drawable.vault_browser_uc, R.string.vault_browser_instructions_uc),
    InstalledBrowser("", "UC Browser", "", R.drawable.vault_browser_uc, R.string.vault_browser_instructions_uc),
    InstalledBrowser("yandex", "Yandex Browser", "com.yandex.browser", R.drawable.vault_browser_yandex, R.string.vault_browser_instructions_yandex),
    InstalledBrowser("", "Kiwi Browser", "com.kiwibrowser.browser", R.drawable.vault_browser_kiwi, R.string.vault_browser_instructions_kiwi),
    InstalledBrowser("bromite", "Bromite", "org.bromite.bromite", R.drawable.vault_browser_bromite, R.string.vault_browser_instructions_bromite),
    InstalledBrowser("cromite", "Cromite", "org.cromite.cromite", R.drawable.vault_browser_bromite, R.string.vault_browser_instructions_bromite),
    InstalledBrowser("", "Tor Browser", "org.torproject.torbrowser", R.drawable.vault_browser_tor, R.string.vault_browser_instructions_tor),
    InstalledBrowser("via", "Via Browser", "mark.via.gp", R.drawable.vault_browser_via, R.string.vault_browser_instructions_via),
)

/**
 * Quotes a field when it contains a character that vaultCsvSplitFields treats as a delimiter
 * (comma, tab, semicolon), a quote or a line break, so the value survives a round trip. Inner
 * quotes are doubled, e.g. a"b,c becomes "a""b,c".
 */
private fun vaultCsvEscape(value: String): String {
    val needsQuotes = value.contains(',') || value.contains('"') || value.contains('\n') || value.contains('\r') || value.contains('\t') || value.contains(';')
    val body = value.replace("\"", "\"\"")
    return if (needsQuotes) "\"$body\"" else body
}

/**
 * Locale.US keeps the digits ASCII whatever the device locale is. A new formatter is created per
 * call because SimpleDateFormat is not thread-safe to share.
 */
private fun vaultTimestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

/**
 * Accepts either a bare JSON array or an object holding the array under arrayKey. Blank or
 * malformed text, or an object without that key, gives null, and the callers then return an empty
 * list.
 */
private fun vaultJsonRoot(jsonString: String, arrayKey: String): JSONArray? {
    val raw = jsonString.trim()
    if (raw.isBlank()) return null
    return runCatching {
        if (raw.startsWith('[')) JSONArray(raw) else JSONObject(raw).optJSONArray(arrayKey)
    }.getOrNull()
}

/**
 * Splits one record into fields. Comma, tab and semicolon are all delimiters outside quotes, even
 * when mixed in one line. A quote toggles quoting and is dropped, and a doubled quote inside
 * quotes becomes one literal quote. For example, "a,b";"say ""hi""" gives a,b and say "hi".
 */
private fun vaultCsvSplitFields(line: String): List<String> {
    val fields = mutableListOf<String>()
    val current = StringBuilder()
    var inQuotes = false
    var index = 0
    while (index < line.length) {
        val char = line[index]
        when {
            // This case is checked before the plain quote case, so a doubled quote inside a quoted
            // field is not read as closing it.
            inQuotes && char == '"' && index + 1 < line.length && line[index + 1] == '"' -> {
                current.append('"')
                index += 2
            }
            char == '"' -> {
                inQuotes = !inQuotes
                index++
            }
            !inQuotes && (char == ',' || char == '\t' || char == ';') -> {
                fields.add(current.toString())
                current.setLength(0)
                index++
            }
            else -> {
                current.append(char)
                index++
            }
        }
    }
    // The last field is added after the loop, so a trailing delimiter yields an empty final field
    // and an empty line yields one empty field. Every field is then trimmed, quoted ones included.
    fields.add(current.toString())
    return fields.map { it.trim() }
}

/**
 * Splits the whole text into records at line breaks outside quotes, so a quoted field may span
 * lines. Quote characters, doubled ones included, are copied through unchanged because
 * vaultCsvSplitFields interprets them later; only record boundaries are decided here.
 */
private fun vaultCsvRecords(content: String): List<String> {
    val records = mutableListOf<String>()
    val current = StringBuilder()
    var inQuotes = false
    var index = 0
    while (index < content.length) {
        when (val char = content[index]) {
            '"' -> {
                // A doubled quote is copied whole and stepped over, so it does not flip inQuotes.
                if (inQuotes && index + 1 < content.length && content[index + 1] == '"') {
                    current.append("\"\"")
                    index += 2
                    // continue skips the shared index++ below, since the index has already moved
                    // past both quotes.
                    continue
                }
                inQuotes = !inQuotes
                current.append(char)
            }
            '\n', '\r' -> {
                if (!inQuotes) {
                    // CRLF counts as one break: the \n is consumed here, so it does not end a
                    // second, empty record.
                    if (char == '\r' && index + 1 < content.length && content[index + 1] == '\n') index++
                    val record = current.toString()
                    // Blank records such as empty lines are dropped, and kept ones are trimmed.
                    if (record.isNotBlank()) records.add(record.trim())
                    current.setLength(0)
                } else {
                    current.append(char)
                }
            }
            else -> current.append(char)
        }
        index++
    }
    // A last record without a trailing line break is flushed here. An unclosed quote makes the
    // rest of the text one record.
    current.toString().takeIf { it.isNotBlank() }?.let { records.add(it.trim()) }
    return records
}

/**
 * Reduces a header to lowercase letters and digits, so "Login URI", "login_uri" and "LoginURI" all
 * become loginuri.
 */
private fun vaultHeaderKey(raw: String): String = raw.lowercase().filter { it.isLetterOrDigit() }

/**
 * Maps header cells to column indexes in VaultCsvColumns, and the first when-branch that matches a
 * cell decides it. Exact names from the header sets are checked before substring fallbacks. Most
 * columns keep their first match through the < 0 guards, but modelType, account, the username set
 * and the preferred-name set have no guard, so a later matching cell replaces an earlier one.
 * Example: Name, URL, Username, Password gives fallbackName 0, url 1, user 2, pass 3.
 */
private fun vaultDetectColumns(headerFields: List<String>): VaultCsvColumns {
    val columns = VaultCsvColumns()
    headerFields.forEachIndexed { index, header ->
        val key = vaultHeaderKey(header)
        when {
            key.isBlank() -> Unit
            key == "modeltype" -> columns.modelType = index
            // account is also in VaultFallbackNameHeaders, but this earlier branch always takes
            // it.
            key == "account" -> columns.account = index
            key in VaultUrlHeaders -> if (columns.url < 0) columns.url = index
            key in VaultUsernameHeaders -> columns.user = index
            // An e-mail column doubles as the username until a username header appears; the
            // username branch has no guard, so a later username column takes over user.
            key in VaultEmailHeaders -> {
                if (columns.email < 0) columns.email = index
                if (columns.user < 0) columns.user = index
            }
            key in VaultPasswordHeaders -> if (columns.pass < 0) columns.pass = index
            key in VaultPreferredNameHeaders -> columns.preferredName = index
            key in VaultFallbackNameHeaders -> if (columns.fallbackName < 0) columns.fallbackName = index
            key in VaultNoteHeaders -> if (columns.note < 0) columns.note = index
            // Substring fallbacks run only for headers that no exact set claimed, e.g.
            // primaryusername sets user if none is set yet. Password-like headers that also
            // mention note or hint are left alone so they are not read as the password.
            key.contains("username") || key.contains("loginname") -> if (columns.user < 0) columns.user = index
            key.contains("email") -> if (columns.email < 0) columns.email = index
            (key.contains("password") || key.contains("passwd")) &&
                !key.contains("note") && !key.contains("hint") -> if (columns.pass < 0) columns.pass = index
            // Any remaining header containing a URL-like fragment, such as primarywebsite, becomes
            // the URL column if none is set.
            key.any { VaultUrlHeaderFragments.any { fragment -> key.contains(fragment) } } -> {
                if (columns.url < 0) columns.url = index
            }
        }
    }
    return columns
}

/**
 * Guesses the website column for one row when no header named it. It picks the first cell outside
 * skip that is 4 to 260 characters long, has a dot, no space and no @, and parses as a host. It
 * returns -1 when no cell qualifies, and because it runs per row, different rows may pick
 * different columns.
 */
private fun vaultSniffUrlIndex(fields: List<String>, skip: Set<Int>): Int {
    fields.forEachIndexed { index, cell ->
        if (index in skip) return@forEachIndexed
        val v = cell.trim()
        if (v.length in 4..260 && v.contains('.') && !v.contains(' ') &&
            !v.contains('@') && normalizeWebsiteToHost(v) != null
        ) {
            return index
        }
    }
    return -1
}

/**
 * Password identity is the normalized host, the trimmed lowercase username and the exact password,
 * e.g. example.com|user1|s3cret. Entries with neither host nor username get no key and are never
 * matched as duplicates this way.
 */
private fun VaultPasswordEntry.identityKey(): String? {
    val host = normalizeWebsiteToHost(website).orEmpty()
    val user = username.trim().lowercase()
    if (host.isBlank() && user.isBlank()) return null
    return "$host|$user|$password"
}

/**
 * A blank title, or the literal default title Password, counts as no title.
 */
private fun isGenericPasswordTitle(title: String): Boolean =
    title.isBlank() || title.equals("Password", ignoreCase = true)

/**
 * An entry has metadata if its website parses to a host, it has a username, or its title is not
 * generic.
 */
private fun VaultPasswordEntry.hasMeaningfulMetadata(): Boolean =
    normalizeWebsiteToHost(website) != null || username.isNotBlank() || !isGenericPasswordTitle(title)

/**
 * True when an existing bare entry (same password, but no host, username or real title) can be
 * replaced by an incoming entry with that password that does carry metadata.
 */
private fun canUpgradeWeakPasswordEntry(
    existing: VaultPasswordEntry,
    incoming: VaultPasswordEntry,
): Boolean {
    if (existing.password != incoming.password) return false
    if (existing.hasMeaningfulMetadata()) return false
    return incoming.hasMeaningfulMetadata()
}

/**
 * Returns an empty string for any index outside the row, including -1 for an undetected column, so
 * callers need no bounds checks.
 */
private fun csvFieldAt(fields: List<String>, idx: Int): String =
    if (idx in fields.indices) fields[idx] else ""

private val VaultUrlScheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

/**
 * First title words that count as a service subdomain in websiteHostWithServicePrefix.
 */
private val VaultHostPrefixWords = setOf(
    "account", "accounts", "login", "signin", "sign", "secure", "portal", "mail",
    "web", "app", "apps", "", "auth", "", "dashboard", "admin", "",
)

/** Logo host overrides for login and service subdomains. */
private val VaultLogoHostOverrides = mapOf(
    "" to "twitter.com",
    "mobile.twitter.com" to "twitter.com",
    "accounts.google.com" to "google.com",
    "mail.google.com" to "gmail.com",
    "myaccount.google.com" to "google.com",
    "login.live.com" to "microsoft.com",
    "login.microsoftonline.com" to "microsoft.com",
    "account.microsoft.com" to "microsoft.com",
    "signin.aws.amazon.com" to "amazon.com",
    "chaseonline.chase.com" to "chase.com",
    "secure.bankofamerica.com" to "bankofamerica.com",
    "online.citi.com" to "",
    "connect.secure.wellsfargo.com" to "wellsfargo.com",
    "online.americanexpress.com" to "americanexpress.com",
    "verified.visa.com" to "",
    "mastercard.us" to "mastercard.com",
)

/** Normalized brand keywords mapped to their hosts, longest keyword first. */
private val VaultKnownBrandKeywords: List<Pair<String, String>> = buildList {
    // Built once, when the file's top-level properties initialize, from fixed pairs plus every
    // curated site name. VaultKnownSiteNames is declared earlier in the file, so it is ready by
    // then. Each keyword is normalized like lookup text, keywords shorter than three characters
    // are skipped, and the first host for a keyword is kept, so the fixed pairs win over curated
    // names.
    val seen = hashSetOf<String>()
    fun addKeyword(keyword: String, host: String) {
        val normalized = vaultNormalizeBrandingText(keyword)
        if (normalized.length >= 3 && seen.add(normalized)) add(normalized to host)
    }
    addKeyword("accounts google", "google.com")
    addKeyword("google account", "google.com")
    addKeyword("google", "google.com")
    addKeyword("gmail", "gmail.com")
    addKeyword("google drive", "drive.google.com")
    addKeyword("microsoft", "microsoft.com")
    addKeyword("outlook", "outlook.com")
    addKeyword("office 365", "office.com")
    addKeyword("amazon", "amazon.com")
    addKeyword("paypal", "paypal.com")
    addKeyword("bank of america", "bankofamerica.com")
    addKeyword("american express", "americanexpress.com")
    VaultKnownSiteNames.forEach { (host, name) -> addKeyword(name, host) }
}.sortedByDescending { it.first.length }

/** Recognized CSV header names for the URL / website column. Compared against vaultHeaderKey(raw). */
private val VaultUrlHeaders = setOf(
    "url", "urls", "website", "websiteurl", "websiteaddress", "weburl", "webaddress", "weblink", "webpage",
    "loginuri", "loginurl", "uri", "hostname", "host", "site", "siteurl", "domain", "link", "httplink",
    "origin", "address",
)

/**
 * Substring fallbacks for URL headers, used only after every exact header set has failed.
 */
private val VaultUrlHeaderFragments = listOf(
    "website", "webaddress", "url", "uri", "hostname", "domain",
)

/** Recognized CSV header names for the account identifier. */
private val VaultUsernameHeaders = setOf(
    "username", "user", "userid", "useridentifier", "loginusername", "loginname", "login",
    "loginnameoremail", "usernameoremail", "useroremail", "accountname", "acctname", "memberid", "customerid",
)

/** Recognized CSV header names for the e-mail column, which also serves as username unless a username header is present. */
private val VaultEmailHeaders = setOf(
    "email", "emailaddress", "loginemail", "useremail", "accountemail",
)

/**
 * Exact password header keys; a header like passwordhint is not in this set, and the substring
 * fallback keeps it out too.
 */
private val VaultPasswordHeaders = setOf(
    "password", "pass", "passwd", "pwd", "loginpassword", "passwordvalue", "accountpassword",
)

/** Recognized CSV header names for the entry title. */
private val VaultPreferredNameHeaders = setOf(
    "title", "label", "entrytitle", "itemtitle", "accounttitle", "servicename", "appname",
)

/**
 * Generic name headers, kept apart from VaultPreferredNameHeaders; only the first matching column
 * is recorded.
 */
private val VaultFallbackNameHeaders = setOf("name", "entryname", "itemname", "account")

/**
 * Note header keys; only the first matching column is recorded.
 */
private val VaultNoteHeaders = setOf(
    "notes", "note", "extra", "comments", "comment", "description", "memo", "remark", "remarks",
)

/**
 * Parses a password CSV / TSV export. Detects the header row, supports quoted/multiline fields
 * and rows without a website column.
 */
internal fun parsePasswordsCsv(csvString: String): List<VaultPasswordEntry> {
    // A leading byte order mark, decoded as U+FEFF, is removed so that the first header still
    // matches.
    val normalized = csvString.removePrefix("\uFEFF").trim()
    if (normalized.isBlank()) return emptyList()
    // Records are split before fields, so quoted multi-line values stay in one row.
    val records = vaultCsvRecords(normalized)
    val firstRecord = records.firstOrNull() ?: return emptyList()
    val headerFields = vaultCsvSplitFields(firstRecord)
    // The first record is always analysed as a header, and detected.hasHeader decides whether it
    // is dropped from the data rows.
    val detected = vaultDetectColumns(headerFields)
    val rows = if (detected.hasHeader) records.drop(1) else records
    return rows.mapNotNull { line ->
        val fields = vaultCsvSplitFields(line)
        // Rows with fewer than two fields are skipped.
        if (fields.size < 2) return@mapNotNull null
        // f returns the trimmed cell, or an empty string for an undetected or out-of-range column.
        fun f(index: Int): String = csvFieldAt(fields, index).trim()

        // When there is a type column, rows whose normalized type is not a password kind are
        // skipped, such as note or card rows in the same export. A blank type keeps the row.
        val modelType = f(detected.modelType).ifBlank { null }
        if (modelType != null) {
            val key = vaultHeaderKey(modelType)
            if (key.isNotBlank() && key !in VaultPasswordModelTypes) return@mapNotNull null
        }

        var siteIdx = detected.url
        val userIdx = detected.user
        val passIdx = detected.pass
        // With no URL column, one is sniffed per row, skipping columns already known to hold other
        // data.
        if (siteIdx < 0) {
            val skip = listOf(userIdx, passIdx, detected.name, detected.note)
                .filter { it >= 0 }
                .toSet()
            siteIdx = vaultSniffUrlIndex(fields, skip)
        }

        val siteRaw = f(siteIdx)
        var username = f(userIdx)
        // Fallback username is the e-mail column if there is one; with no username column at all,
        // column 1 is used by position.
        if (username.isBlank()) {
            val emailIdx = if (detected.email >= 0) detected.email else if (userIdx < 0) 1 else -1
            username = f(emailIdx)
        }
        var password = f(passIdx)
        // Without a password column, column 2 is used by position. Header-less example:
        // example.com,user1,s3cret gives a URL sniffed at 0, username user1 from column 1 and
        // password s3cret from column 2.
        if (password.isBlank() && passIdx < 0) password = fields.getOrNull(2)?.trim().orEmpty()
        // A row needs at least a password or a username.
        if (password.isBlank() && username.isBlank()) return@mapNotNull null

        val rowTitle = f(detected.name)
        // The website may be inferred from the title or username when the row has none, so the
        // title logic below works on the inferred site.
        val website = resolveWebsiteForBranding(siteRaw, rowTitle, username)
        val siteLabel = normalizeWebsiteToHost(website).orEmpty()
        val friendlySite = websiteDisplayName(website).orEmpty()
        // Title fallback order is the row title, the curated or derived site name, the bare host,
        // the username, then the literal Password. The stored title is cut to 120 characters and
        // the website to 500.
        val title = when {
            rowTitle.isNotBlank() -> rowTitle
            friendlySite.isNotBlank() -> friendlySite
            siteLabel.isNotBlank() -> siteLabel
            username.isNotBlank() -> username
            else -> "Password"
        }
        VaultPasswordEntry(
            id = UUID.randomUUID().toString(),
            title = title.take(120),
            username = username,
            password = password,
            website = website.take(500),
            folderId = null,
        )
    }
}

/**
 * Normalized type values that count as password rows in both CSV and JSON imports; they are
 * compared after vaultHeaderKey, so "Web Account" matches webaccount.
 */
private val VaultPasswordModelTypes = setOf("account", "login", "password", "website", "webaccount")

/**
 * Parses a JSON backup that uses either a top-level array of entries or an object wrapping an
 * `items`/`entries`/`passwords`/`logins`/`data` array. Pulls the same canonical title/username/password/url
 * fields the CSV parser is aware of, including nested forms like `login.uris[0].uri` or `login.username`.
 */
internal fun parsePasswordsJson(jsonString: String): List<VaultPasswordEntry> {
    val raw = jsonString.trim()
    if (raw.isBlank()) return emptyList()
    val text = raw.removePrefix("\uFEFF")
    // nextValue parses whichever JSON value comes first, and unparsable text gives an empty
    // result.
    val root = runCatching { JSONTokener(text).nextValue() }.getOrNull() ?: return emptyList()
    // Wrapper keys are tried in this order and the first array found is used; a top-level string
    // or number yields nothing.
    val array: JSONArray = when (root) {
        is JSONArray -> root
        is JSONObject -> listOf("items", "entries", "passwords", "logins", "data")
            .firstNotNullOfOrNull { key -> root.optJSONArray(key) }
            ?: return emptyList()
        else -> return emptyList()
    }
    val results = mutableListOf<VaultPasswordEntry>()
    for (i in 0 until array.length()) {
        // Elements that are not objects are skipped.
        val obj = array.optJSONObject(i) ?: continue
        val nestedLogin = obj.optJSONObject("login")
        // The type comes from modelType or, if that is blank, from type, and a non-password type
        // skips the element.
        val modelType = obj.optString("modelType").ifBlank { obj.optString("type") }
        val key = vaultHeaderKey(modelType)
        if (modelType.isNotBlank() && key !in VaultPasswordModelTypes) continue
        // Flat keys are tried first, then the first URI of a nested login object.
        val siteRaw = firstNonBlankString(obj, listOf("url", "website", "websiteurl", "login_uri", "loginurl", "hostname", "host", "site", "siteurl", "domain", "uri"))
            ?: nestedLogin?.optJSONArray("uris")?.optJSONObject(0)?.optString("uri")?.takeIf { it.isNotBlank() }
            ?: ""
        val username = firstNonBlankString(obj, listOf("username", "user", "loginname", "login_username", "account", "userid"))
            ?: firstNonBlankString(obj, listOf("email", "emailaddress", "loginemail", "accountemail"))
            ?: nestedLogin?.optString("username")?.takeIf { it.isNotBlank() }
            ?: ""
        val password = firstNonBlankString(obj, listOf("password", "pass", "passwd", "pwd", "login_password"))
            ?: nestedLogin?.optString("password")?.takeIf { it.isNotBlank() }
            ?: ""
        if (password.isBlank() && username.isBlank()) continue
        val rowName = firstNonBlankString(obj, listOf("title", "label", "name", "accounttitle", "entrytitle")).orEmpty()
        val website = resolveWebsiteForBranding(siteRaw, rowName, username)
        // Uses the same title order as the CSV path: the curated or derived site name comes before
        // the bare host, then the username, then Password.
        val title = rowName.ifBlank {
            websiteDisplayName(website) ?: normalizeWebsiteToHost(website) ?: username.ifBlank { "Password" }
        }
        results.add(
            VaultPasswordEntry(
                id = UUID.randomUUID().toString(),
                title = title.take(120),
                username = username,
                password = password,
                website = website.take(500),
                folderId = null,
            )
        )
    }
    return results
}

/**
 * org.json's optString returns an empty string for a missing key and turns non-string values into
 * text, so numeric values count as present.
 */
private fun firstNonBlankString(obj: JSONObject, keys: List<String>): String? =
    keys.firstNotNullOfOrNull { k -> obj.optString(k).takeIf { it.isNotBlank() } }

/**
 * Writes a fixed header whose names parsePasswordsCsv recognizes, then one escaped line per entry
 * ending in \n; the notes column is always empty. An empty list gives just the header line.
 */
internal fun exportPasswordsToCsv(passwords: List<VaultPasswordEntry>): String {
    val header = "title,website,username,password,notes"
    val body = passwords.joinToString("") { password ->
        listOf(
            password.title,
            password.website,
            password.username,
            password.password,
            "",
        ).joinToString(",") { vaultCsvEscape(it) } + "\n"
    }
    return "$header\n$body"
}

/**
 * Handles each incoming entry in one of three ways. It is skipped if its identity key already
 * exists. Otherwise, if an existing bare entry with the same password can be upgraded, that entry
 * is replaced in place. Otherwise the entry is appended. Existing entries keep their order, and
 * appended ones follow in input order.
 */
internal fun mergePasswordsIntoSnapshot(
    snapshot: VaultSnapshot,
    newPasswords: List<VaultPasswordEntry>,
): VaultSnapshot {
    val keys = snapshot.passwords.mapNotNull { it.identityKey() }.toHashSet()
    val result = snapshot.passwords.toMutableList()
    newPasswords.forEach { entry ->
        val key = entry.identityKey()
        if (key != null && key in keys) return@forEach
        // Consulted only after the exact-key check, so a weak match replaces an entry instead of
        // adding one.
        val weakMatchIndex = result.indexOfFirst { canUpgradeWeakPasswordEntry(it, entry) }
        when {
            weakMatchIndex >= 0 -> {
                val preserved = result[weakMatchIndex]
                // The upgraded entry keeps the existing id and, when the existing one had a
                // folder, that folder.
                val merged = entry.copy(
                    id = preserved.id,
                    folderId = preserved.folderId ?: entry.folderId,
                )
                result[weakMatchIndex] = merged
                // Its new key is recorded so that later incoming copies of the same login are
                // skipped.
                merged.identityKey()?.let { keys.add(it) }
            }
            // Keyless entries, with no host and no username, are always appended.
            key == null -> result.add(entry)
            // keys.add is true only for a new key, so duplicates inside newPasswords are appended
            // once.
            keys.add(key) -> result.add(entry)
        }
    }
    return snapshot.copy(passwords = result)
}

/**
 * The timestamp has one-second resolution, so two exports in the same second get the same name.
 */
fun passwordsExportFileName(): String = "privacypro_passwords_${vaultTimestamp()}.csv"

internal fun bankCardsExportFileName(): String = "privacypro_cards_${vaultTimestamp()}.csv"

/**
 * Reads the whole stream as UTF-8, and returns null if the resolver gives no stream or anything
 * throws.
 */
internal fun readVaultContentUriText(context: Context, uri: Uri): String? =
    runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(StandardCharsets.UTF_8) }
    }.getOrNull()

/**
 * Writes only label, holder, brand, last4 and expiry; the card number, BIN and CVV are not
 * written. Re-importing this output with parseBankCardsCsv maps every column back, with an empty
 * number and BIN.
 */
internal fun exportBankCardsToCsv(cards: List<VaultBankCardEntry>): String {
    val header = "label,holder,brand,last4,expiry"
    val body = cards.joinToString("") { card ->
        listOf(
            card.label,
            card.holderName,
            card.brand,
            card.last4,
            card.expiry,
        ).joinToString(",") { vaultCsvEscape(it) } + "\n"
    }
    return "$header\n$body"
}

/**
 * Card CSV import that matches headers against the lowercased raw header text. Records are split
 * per physical line, not through vaultCsvRecords, and the first line is always treated as the
 * header.
 */
internal fun parseBankCardsCsv(csvString: String): List<VaultBankCardEntry> {
    val normalized = csvString.removePrefix("\uFEFF").trim()
    if (normalized.isBlank()) return emptyList()
    val lines = normalized.lineSequence().map { it.trim() }.filterNot { it.isBlank() }.toList()
    if (lines.isEmpty()) return emptyList()
    val header = vaultCsvSplitFields(lines.first()).map { it.lowercase() }
    var colLabel = -1
    var colHolder = -1
    var colBrand = -1
    var colNumber = -1
    var colLast4 = -1
    var colExpiry = -1
    // Each header is assigned to the first matching column kind only.
    header.forEachIndexed { index, h ->
        when {
            // Only exact names count as label, so a bare name column becomes the label and
            // name_on_card is left for the holder check.
            h == "label" || h == "name" || h == "title" -> if (colLabel < 0) colLabel = index
            h.contains("holder") || h == "name_on_card" || h == "cardholder" -> if (colHolder < 0) colHolder = index
            h == "brand" || h == "type" || h == "network" -> if (colBrand < 0) colBrand = index
            // Any header containing number counts, but only after the holder check, so
            // card_holder_number goes to holder.
            h == "number" || h == "card" || h == "card_number" || h.contains("number") -> if (colNumber < 0) colNumber = index
            h == "last4" || h == "last_4" -> if (colLast4 < 0) colLast4 = index
            h == "expiry" || h == "exp" || h == "expires" || h.contains("expir") -> if (colExpiry < 0) colExpiry = index
        }
    }
    val rows = lines.drop(1)
    return rows.mapNotNull { line ->
        val fields = vaultCsvSplitFields(line)
        if (fields.isEmpty()) return@mapNotNull null
        // Missing columns read as empty strings through csvFieldAt.
        val number = csvFieldAt(fields, colNumber)
        val digits = number.filter { it.isDigit() }
        // The BIN is the first eight digits of the number, and last4 prefers its own column,
        // otherwise the number's last four digits. For example, 4000 1234 5678 9010 gives BIN
        // 40001234 and last4 9010.
        val bin = digits.take(8)
        val last4 = csvFieldAt(fields, colLast4).ifBlank {
            if (number.isNotBlank()) digits.takeLast(4) else ""
        }
        val label = csvFieldAt(fields, colLabel)
        // A row needs a label or a last4.
        if (label.isBlank() && last4.isBlank()) return@mapNotNull null
        // An explicit brand column wins over BIN detection; its value is uppercased and cut to 24
        // characters.
        val brandHeader = csvFieldAt(fields, colBrand).uppercase().take(24)
        val brandGuess = runCatching { detectCardBrandFromBin(bin).name }.getOrDefault("OTHER")
        val brand = brandHeader.ifBlank { brandGuess }
        VaultBankCardEntry(
            id = UUID.randomUUID().toString(),
            label = label.ifBlank { "Card" }.take(120),
            holderName = csvFieldAt(fields, colHolder),
            last4 = last4,
            expiry = csvFieldAt(fields, colExpiry),
            brand = brand,
            binPrefix = bin,
            number = digits,
            folderId = null,
        )
    }
}

/**
 * Card JSON import from a bare array or an object with a cards array. Ids from the file are kept,
 * and a brand that is missing, blank or OTHER is replaced by BIN detection.
 */
internal fun parseBankCardsJson(jsonString: String): List<VaultBankCardEntry> {
    val array = vaultJsonRoot(jsonString, "cards") ?: return emptyList()
    val results = mutableListOf<VaultBankCardEntry>()
    for (i in 0 until array.length()) {
        val obj = array.optJSONObject(i) ?: continue
        val numberDigits = obj.optString("number").filter { it.isDigit() }
        val bin = numberDigits.take(8)
        // last4 falls back to the last four digits of number.
        val last4 = obj.optString("last4").ifBlank { obj.optString("number").filter { it.isDigit() }.takeLast(4) }
        val label = obj.optString("label").ifBlank { obj.optString("name") }
        if (label.isBlank() && last4.isBlank()) continue
        // Uppercasing happens after the blank check, so "other" also becomes OTHER and triggers
        // BIN detection.
        val brandField = obj.optString("brand").ifBlank { "OTHER" }.uppercase().take(24)
        val brandGuess = runCatching { detectCardBrandFromBin(bin).name }.getOrDefault("OTHER")
        results.add(
            VaultBankCardEntry(
                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                label = label.ifBlank { "Card" }.take(120),
                holderName = obj.optString("holder").ifBlank { obj.optString("holder_name") },
                last4 = last4,
                expiry = obj.optString("expiry").ifBlank { obj.optString("exp") },
                brand = if (brandField != "OTHER") brandField else brandGuess,
                binPrefix = obj.optString("bin_prefix").ifBlank { bin },
                number = numberDigits,
                cvv = obj.optString("cvv").filter { it.isDigit() },
                folderId = null,
            ),
        )
    }
    return results
}

/**
 * Card identity is the lowercased brand, last4, expiry and holder, e.g. other|9010||user one. When
 * last4 is blank the lowercased label is appended, so number-less cards with different labels stay
 * distinct.
 */
private fun VaultBankCardEntry.identityKey(): String {
    val b = brand.lowercase()
    val e = expiry.lowercase()
    val h = holderName.lowercase()
    return "$b|$last4|$e|$h".let { key ->
        if (last4.isBlank()) "$key|${label.lowercase()}" else key
    }
}

/**
 * Keeps the existing cards and their order, and appends each incoming card whose identity key is
 * new. Appended keys are recorded too, so duplicates within newCards are dropped.
 */
internal fun mergeBankCardsIntoSnapshot(
    snapshot: VaultSnapshot,
    newCards: List<VaultBankCardEntry>,
): VaultSnapshot {
    val keys = snapshot.bankCards.map { it.identityKey() }.toHashSet()
    val result = snapshot.bankCards.toMutableList()
    newCards.forEach { card ->
        val key = card.identityKey()
        if (key !in keys) {
            keys.add(key)
            result.add(card)
        }
    }
    return snapshot.copy(bankCards = result)
}

/**
 * Header names match what parseAddressesCsv looks for, so an export re-imports column for column.
 */
internal fun exportAddressesToCsv(addresses: List<VaultAddressEntry>): String {
    val header = "label,recipient,street1,street2,city,state,postal,country"
    val body = addresses.joinToString("") { address ->
        listOf(
            address.label,
            address.recipient,
            address.street1,
            address.street2,
            address.city,
            address.state,
            address.postal,
            address.country,
        ).joinToString(",") { vaultCsvEscape(it) } + "\n"
    }
    return "$header\n$body"
}

internal fun addressesExportFileName(): String = "privacypro_addresses_${vaultTimestamp()}.csv"

/**
 * Address CSV import. Each column index is the first header cell that matches, and -1 means
 * missing and reads as empty. Lines are split physically, and the first line is always the header.
 */
internal fun parseAddressesCsv(csvString: String): List<VaultAddressEntry> {
    val normalized = csvString.removePrefix("\uFEFF").trim()
    if (normalized.isBlank()) return emptyList()
    val lines = normalized.lineSequence().map { it.trim() }.filterNot { it.isBlank() }.toList()
    if (lines.isEmpty()) return emptyList()
    val header = vaultCsvSplitFields(lines.first()).map { it.lowercase() }
    val colLabel = header.indexOfFirst { it in setOf("label", "name", "title") }
    // Any header containing recipient, or exactly full_name, is the recipient column.
    val colRecipient = header.indexOfFirst { it == "recipient" || it.contains("recipient") || it == "full_name" }
    val colStreet1 = header.indexOfFirst { it in setOf("street1", "street", "address", "address1", "line1") }
    val colStreet2 = header.indexOfFirst { it in setOf("street2", "address2", "line2") }
    val colCity = header.indexOfFirst { it in setOf("city", "town") }
    val colState = header.indexOfFirst { it in setOf("state", "province", "region") }
    val colPostal = header.indexOfFirst { it in setOf("postal", "zip", "postcode", "postal_code") }
    val colCountry = header.indexOfFirst { it == "country" }
    val rows = lines.drop(1)
    return rows.mapNotNull { line ->
        val fields = vaultCsvSplitFields(line)
        if (fields.isEmpty()) return@mapNotNull null
        val recipient = csvFieldAt(fields, colRecipient)
        val street1 = csvFieldAt(fields, colStreet1)
        val label = csvFieldAt(fields, colLabel)
        // A row needs a recipient, a first street line or a label.
        if (recipient.isBlank() && street1.isBlank() && label.isBlank()) return@mapNotNull null
        // The label falls back to the recipient, then to Address, and is capped at 120 characters.
        val title = label.ifBlank { recipient }.ifBlank { "Address" }.take(120)
        VaultAddressEntry(
            id = UUID.randomUUID().toString(),
            label = title,
            recipient = recipient,
            street1 = street1,
            street2 = csvFieldAt(fields, colStreet2),
            city = csvFieldAt(fields, colCity),
            state = csvFieldAt(fields, colState),
            postal = csvFieldAt(fields, colPostal),
            country = csvFieldAt(fields, colCountry),
            folderId = null,
        )
    }
}

/**
 * Address JSON import from a bare array or an object with an addresses array. Ids are kept when
 * present, and address and zip are accepted as alternate keys.
 */
internal fun parseAddressesJson(jsonString: String): List<VaultAddressEntry> {
    val array = vaultJsonRoot(jsonString, "addresses") ?: return emptyList()
    val results = mutableListOf<VaultAddressEntry>()
    for (i in 0 until array.length()) {
        val obj = array.optJSONObject(i) ?: continue
        val recipient = obj.optString("recipient")
        val street1 = obj.optString("street1").ifBlank { obj.optString("address") }
        val label = obj.optString("label").ifBlank { obj.optString("name") }
        if (recipient.isBlank() && street1.isBlank() && label.isBlank()) continue
        results.add(
            VaultAddressEntry(
                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                label = label.ifBlank { recipient }.ifBlank { "Address" }.take(120),
                recipient = recipient,
                street1 = street1,
                street2 = obj.optString("street2"),
                city = obj.optString("city"),
                state = obj.optString("state"),
                postal = obj.optString("postal").ifBlank { obj.optString("zip") },
                country = obj.optString("country"),
                folderId = null,
            ),
        )
    }
    return results
}

/**
 * Address identity uses the lowercased recipient, first street line, postal code and country;
 * label, second line, city and state do not affect duplicate detection.
 */
private fun VaultAddressEntry.identityKey(): String =
    "${recipient.lowercase()}|${street1.lowercase()}|${postal.lowercase()}|${country.lowercase()}"

/**
 * Same append-if-new merge as for cards, keyed on the address identity.
 */
internal fun mergeAddressesIntoSnapshot(
    snapshot: VaultSnapshot,
    newAddresses: List<VaultAddressEntry>,
): VaultSnapshot {
    val keys = snapshot.addresses.map { it.identityKey() }.toHashSet()
    val result = snapshot.addresses.toMutableList()
    newAddresses.forEach { address ->
        val key = address.identityKey()
        if (key !in keys) {
            keys.add(key)
            result.add(address)
        }
    }
    return snapshot.copy(addresses = result)
}

/**
 * Passkey export writes an object with a fixed type tag, version 1 and a passkeys array with
 * snake_case keys, pretty-printed with a two-space indent. parsePasskeysJson reads the array back
 * through the passkeys key.
 */
internal fun exportPasskeysToJson(passkeys: List<VaultPasskeyEntry>): String {
    val array = JSONArray()
    passkeys.forEach { passkey ->
        array.put(
            JSONObject().apply {
                put("id", passkey.id)
                put("rp_id", passkey.rpId)
                put("rp_name", passkey.rpName)
                put("user_name", passkey.userName)
                put("user_display_name", passkey.userDisplayName)
                put("user_handle", passkey.userHandleBase64)
                put("credential_id", passkey.credentialIdBase64)
                put("public_key", passkey.publicKeyBase64)
                put("cose_algo", passkey.coseAlgo)
                put("aaguid", passkey.aaguidBase64)
                put("created_at", passkey.createdAtMs)
                put("discoverable", passkey.discoverable)
                put("note", passkey.note)
            },
        )
    }
    return JSONObject().apply {
        put("type", "privacypro.passkeys")
        put("version", 1)
        put("passkeys", array)
    }.toString(2)
}

internal fun passkeysExportFileName(): String = "privacypro_passkeys_${vaultTimestamp()}.json"

/**
 * Accepts snake_case or camelCase keys; aaguid, cose_algo, created_at, discoverable and note are
 * read in snake_case only. Elements without a credential id or relying-party id are skipped.
 */
internal fun parsePasskeysJson(jsonString: String): List<VaultPasskeyEntry> {
    val array = vaultJsonRoot(jsonString, "passkeys") ?: return emptyList()
    val results = mutableListOf<VaultPasskeyEntry>()
    for (i in 0 until array.length()) {
        val obj = array.optJSONObject(i) ?: continue
        val credential = obj.optString("credential_id").ifBlank { obj.optString("credentialId") }
        val rpId = obj.optString("rp_id").ifBlank { obj.optString("rpId") }
        if (credential.isBlank() || rpId.isBlank()) continue
        // Missing values get defaults: rpName falls back to rpId, coseAlgo to -7, createdAt to the
        // import time and discoverable to true.
        results.add(
            VaultPasskeyEntry(
                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                rpId = rpId,
                rpName = obj.optString("rp_name").ifBlank { obj.optString("rpName", rpId) },
                userName = obj.optString("user_name").ifBlank { obj.optString("userName") },
                userDisplayName = obj.optString("user_display_name").ifBlank { obj.optString("userDisplayName") },
                userHandleBase64 = obj.optString("user_handle").ifBlank { obj.optString("userHandle") },
                credentialIdBase64 = credential,
                publicKeyBase64 = obj.optString("public_key").ifBlank { obj.optString("publicKey") },
                coseAlgo = obj.optInt("cose_algo", -7),
                aaguidBase64 = obj.optString("aaguid"),
                createdAtMs = obj.optLong("created_at", System.currentTimeMillis()),
                discoverable = obj.optBoolean("discoverable", true),
                note = obj.optString("note"),
                folderId = null,
            ),
        )
    }
    return results
}

/**
 * Passkeys are deduplicated by exact, case-sensitive credential id string, against both existing
 * and already appended passkeys.
 */
internal fun mergePasskeysIntoSnapshot(
    snapshot: VaultSnapshot,
    newPasskeys: List<VaultPasskeyEntry>,
): VaultSnapshot {
    val keys = snapshot.passkeys.map { it.credentialIdBase64 }.toHashSet()
    val result = snapshot.passkeys.toMutableList()
    newPasskeys.forEach { passkey ->
        if (passkey.credentialIdBase64 !in keys) {
            keys.add(passkey.credentialIdBase64)
            result.add(passkey)
        }
    }
    return snapshot.copy(passkeys = result)
}

internal fun filesExportFileName(): String = "privacypro_files_${vaultTimestamp()}.zip"

/**
 * Writes a ZIP with manifest.json first, then files/<id>_<name> entries, and returns how many
 * files went in. All file bytes are read into memory before writing, because the manifest must
 * list them and come before them in the archive. A file whose content cannot be read is left out
 * of both the manifest and the count.
 */
internal fun exportVaultFilesToZip(context: Context, files: List<VaultFileEntry>, dest: File): Int {
    var exported = 0
    ZipOutputStream(dest.outputStream().buffered()).use { zip ->
        val manifest = JSONArray()
        val addedEntries = mutableListOf<Pair<String, ByteArray>>()
        files.forEach { file ->
            val bytes = runCatching {
                context.contentResolver.openInputStream(Uri.parse(file.contentUri))?.use { it.readBytes() }
            }.getOrNull() ?: return@forEach
            // The id keeps entry names unique, and characters outside A-Z, a-z, 0-9, dot,
            // underscore and dash become _. For example, id 7 with my report.pdf gives
            // files/7_my_report.pdf, and a blank filename uses the id.
            val entryName = "files/${file.id}_${file.filename.ifBlank { file.id }.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
            addedEntries.add(entryName to bytes)
            manifest.put(
                JSONObject().apply {
                    put("id", file.id)
                    put("label", file.label)
                    put("filename", file.filename)
                    put("mime_type", file.mimeType)
                    put("note", file.note)
                    put("entry", entryName)
                },
            )
            exported++
        }
        val manifestObj = JSONObject().apply {
            put("type", "privacypro.files")
            put("version", 1)
            put("files", manifest)
        }
        // The manifest goes first because importVaultFilesFromZip keeps only file entries already
        // listed by a manifest it has read.
        zip.putNextEntry(ZipEntry("manifest.json"))
        zip.write(manifestObj.toString().toByteArray(StandardCharsets.UTF_8))
        zip.closeEntry()
        addedEntries.forEach { (name, bytes) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }
    return exported
}

/**
 * Reads a ZIP in the exportVaultFilesToZip layout, copies each file listed in the manifest into
 * filesDir/vault_files, and returns entries pointing at the copies. File entries that arrive
 * before manifest.json, or are not listed in it, are skipped. Stream and I/O errors are not caught
 * here, while a null input stream just gives an empty list.
 */
internal fun importVaultFilesFromZip(context: Context, zipUri: Uri): List<VaultFileEntry> {
    val baseDir = File(context.filesDir, "vault_files").apply { mkdirs() }
    val results = mutableListOf<VaultFileEntry>()
    val manifestEntries = HashMap<String, JSONObject>()
    context.contentResolver.openInputStream(zipUri)?.use { input ->
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name
                if (name == "manifest.json") {
                    // readBytes on a ZipInputStream reads only to the end of the current entry.
                    val text = zip.readBytes().toString(StandardCharsets.UTF_8)
                    // A malformed manifest counts as empty, so every file entry after it is
                    // skipped.
                    val list = runCatching { JSONObject(text).optJSONArray("files") }.getOrNull() ?: JSONArray()
                    for (i in 0 until list.length()) {
                        val item = list.optJSONObject(i) ?: continue
                        val entryName = item.optString("entry")
                        if (entryName.isNotBlank()) manifestEntries[entryName] = item
                    }
                } else if (name.startsWith("files/") && !entry.isDirectory) {
                    val meta = manifestEntries[name] ?: continue
                    // Only the part after the last slash names the local file, so it lands
                    // directly in baseDir; an existing file of that name is overwritten.
                    val dest = File(baseDir, name.substringAfterLast('/'))
                    dest.outputStream().use { zip.copyTo(it) }
                    val cachedUri = runCatching {
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            dest,
                        ).toString()
                    }.getOrNull() ?: Uri.fromFile(dest).toString()
                    val filename = meta.optString("filename").ifBlank { name.substringAfterLast('/') }
                    // Imported entries are marked unencrypted, and their size comes from the
                    // written file, not from the manifest.
                    results.add(
                        VaultFileEntry(
                            id = meta.optString("id").ifBlank { UUID.randomUUID().toString() },
                            label = meta.optString("label").ifBlank { filename },
                            filename = filename,
                            contentUri = cachedUri,
                            mimeType = meta.optString("mime_type"),
                            sizeBytes = dest.length(),
                            encrypted = false,
                            note = meta.optString("note"),
                            folderId = null,
                        ),
                    )
                }
                zip.closeEntry()
            }
        }
    }
    return results
}

/**
 * Two files match when their filenames are equal ignoring case and their sizes are equal; content
 * is not compared.
 */
private fun VaultFileEntry.identityKey(): String = "${filename.lowercase()}|$sizeBytes"

/**
 * Same append-if-new merge as for cards, keyed on the file identity.
 */
internal fun mergeFilesIntoSnapshot(
    snapshot: VaultSnapshot,
    newFiles: List<VaultFileEntry>,
): VaultSnapshot {
    val keys = snapshot.files.map { it.identityKey() }.toHashSet()
    val result = snapshot.files.toMutableList()
    newFiles.forEach { file ->
        val key = file.identityKey()
        if (key !in keys) {
            keys.add(key)
            result.add(file)
        }
    }
    return snapshot.copy(files = result)
}
