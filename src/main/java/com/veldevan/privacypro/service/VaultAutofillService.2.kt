package com.veldevan.privacypro.service

/** True if our service is the user's currently-selected autofill provider. */
fun isVaultAutofillEnabled(context: android.content.Context): Boolean {
    val mySvc = android.content.ComponentName(context, VaultAutofillService::class.java)
    // Reading the secure setting can throw. That case is treated the same as no provider being
    // selected, so the function reports false instead of crashing.
    val s = runCatching {
        android.provider.Settings.Secure.getString(
            context.contentResolver,
            "autofill_service",
        )
    }.getOrNull() ?: return false
    // The setting holds a flattened component name, and it may be in full or short form, so both
    // are compared. Letter case is ignored. An unset or unreadable setting has already returned
    // false.
    return s.equals(mySvc.flattenToString(), ignoreCase = true) ||
        s.equals(mySvc.flattenToShortString(), ignoreCase = true)
}

/**
 * Any single signal is enough. The autocomplete check matches both "new-password" and
 * "current-password".
 */
private fun VaultAutofillService.FieldNode.looksPassword(): Boolean =
    attr("type") == "password" ||
        isPasswordInputType() ||
        ("password" in tokens) ||
        ("passwd" in tokens) ||
        ("pwd" in tokens) ||
        attr("autocomplete").contains("password") == true ||
        autofillHints.any { it.lowercase().contains("password") }

// A password field explicitly marked as a new one, or whose tokens point to a
// sign-up, confirmation, reset or change form.
private fun VaultAutofillService.FieldNode.looksNewPasswordMarkedAsNew(): Boolean {
    if (attr("autocomplete") == "new-password") return true
    if (autofillHints.any { it.equals("newPassword", ignoreCase = true) }) return true
    val t = tokens
    // Past the explicit new-password markers, a field counts only if it also has a "password"
    // token. A bare "confirm" or "reset" field therefore returns false.
    if ("password" !in t) return false
    return "new" in t ||
        "confirm" in t || "repeat" in t || "verify" in t || "again" in t ||
        ("sign" in t && "up" in t) ||
        "register" in t || "registration" in t || "create" in t ||
        "reset" in t || "change" in t
}

// Strong: explicit `autocomplete=username`/`email` or a matching autofill hint.
// The consuming app declared the field carries a username.
private fun VaultAutofillService.FieldNode.looksUsernameStrong(): Boolean =
    attr("autocomplete") == "username" || attr("autocomplete") == "email" ||
        autofillHints.any {
            val h = it.lowercase()
            h == "username" || h == "emailaddress" || h == "email" || h == "userid"
        }

// Weak: tokens that suggest "username", "email", "login", "account".
private fun VaultAutofillService.FieldNode.looksUsernameWeak(): Boolean {
    val t = tokens
    return "username" in t || "userid" in t || "email" in t ||
        "emailaddress" in t || "login" in t || "loginid" in t ||
        "identifier" in t || "account" in t ||
        ("user" in t && "name" in t)
}

/**
 * Tokens that, if present in the field's tokens, VETO an OTP classification.
 * Without these, labels like "Zip code MFA", "Area code verification",
 * "Postal code auth", "Country code OTP" would be misread as a
 * verification-code field.
 */
private val nonOtpCodeTokens = setOf(
    "zip", "postal", "postcode",            // postal code
    "cvv", "cvc", "csc",                    // credit card verification code (handled separately)
    "area", "dial", "country",              // phone area / country calling code
    "currency",                             // "currency code"
)

private fun VaultAutofillService.FieldNode.looksOneTimeCode(): Boolean {
    if (attr("autocomplete") == "one-time-code") return true
    // Hint names are compared in lowercase, so hint casing does not matter.
    if (autofillHints.any {
            val h = it.lowercase()
            h == "smsotpcode" || h == "onetimcode" || h == "otp"
        }) return true
    // Disqualify on tokens that signal a different numeric code, even
    // when "otp/auth/mfa" is also present.
    val t = tokens
    // The veto covers only the token heuristics below. An explicit one-time-code autocomplete
    // value or hint has already returned true and is never vetoed.
    if (t.any { it in nonOtpCodeTokens }) return false
    return "otp" in t || "totp" in t || "2fa" in t || "mfa" in t ||
        ("one" in t && "time" in t && "code" in t) ||
        ("verification" in t && "code" in t) ||
        ("security" in t && "code" in t) ||
        ("two" in t && "factor" in t) ||
        ("auth" in t && "code" in t)
}

private fun VaultAutofillService.FieldNode.looksCardNumber(): Boolean {
    if (attr("autocomplete") == "cc-number") return true
    if (autofillHints.any { it.lowercase() == "creditcardnumber" }) return true
    val t = tokens
    return "cardnumber" in t || "cardno" in t || "ccnum" in t || "ccnumber" in t ||
        ("card" in t && "number" in t) ||
        ("creditcard" in t && "number" in t)
}

private fun VaultAutofillService.FieldNode.looksCardCvv(): Boolean {
    if (attr("autocomplete") == "cc-csc") return true
    if (autofillHints.any { it.lowercase() == "creditcardsecuritycode" }) return true
    val t = tokens
    return "cvv" in t || "cvc" in t || "csc" in t || "cvn" in t ||
        ("security" in t && "code" in t && ("card" in t || "credit" in t)) ||
        ("card" in t && "code" in t) ||
        ("verification" in t && "value" in t)
}

private fun VaultAutofillService.FieldNode.looksCardExpiry(): Boolean {
    if (attr("autocomplete") == "cc-exp") return true
    if (autofillHints.any { it.lowercase() == "creditcardexpirationdate" }) return true
    val t = tokens
    // Split month and year fields are left to the month and year checks, so they never classify as
    // a combined expiry. An explicit cc-exp value still wins because it is checked first.
    if ("month" in t || "year" in t) return false  // month/year handled separately
    return "exp" in t || "expiry" in t || "expiration" in t || "expires" in t
}

private fun VaultAutofillService.FieldNode.looksCardExpiryMonth(): Boolean {
    if (attr("autocomplete") == "cc-exp-month") return true
    val t = tokens
    // "month" alone is not enough. An expiry or card token must also be present.
    return "month" in t && ("exp" in t || "expiry" in t || "expiration" in t || "cc" in t || "card" in t)
}

private fun VaultAutofillService.FieldNode.looksCardExpiryYear(): Boolean {
    if (attr("autocomplete") == "cc-exp-year") return true
    val t = tokens
    return "year" in t && ("exp" in t || "expiry" in t || "expiration" in t || "cc" in t || "card" in t)
}

private fun VaultAutofillService.FieldNode.looksCardHolderName(): Boolean {
    if (attr("autocomplete") == "cc-name") return true
    if (autofillHints.any { it.lowercase() == "creditcardname" }) return true
    val t = tokens
    return "cardholder" in t ||
        ("card" in t && ("name" in t || "holder" in t)) ||
        ("name" in t && "on" in t && "card" in t)
}

private fun VaultAutofillService.FieldNode.looksStreetAddress(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "street-address" || ac == "address-line1") return true
    val t = tokens
    // Street-line-2 fields shouldn't classify as the primary street line.
    if ("line2" in t && "address" in t) return false
    // An "address" field with a "2" token and no "line1" token is treated as a second address
    // line.
    if ("address" in t && "2" in t && "line1" !in t) return false
    // The last clause accepts any "address" token unless "email" or "ip" is also present, so
    // "email address" and "IP address" are never taken as a street line.
    return "address1" in t || "addr1" in t ||
        ("address" in t && "line1" in t) ||
        ("street" in t && "address" !in t) ||
        ("address" in t && ("email" in t || "ip" in t).not())
}

private fun VaultAutofillService.FieldNode.looksStreetAddressLine2(): Boolean {
    if (attr("autocomplete") == "address-line2") return true
    val t = tokens
    return "address2" in t || "addr2" in t ||
        ("address" in t && "line2" in t)
}

private fun VaultAutofillService.FieldNode.looksCity(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "address-level2" || ac == "city" || ac == "locality") return true
    val t = tokens
    return "city" in t || "town" in t || ("locality" in t) || "suburb" in t
}

private fun VaultAutofillService.FieldNode.looksState(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "address-level1" || ac == "state" || ac == "region" || ac == "province") return true
    val t = tokens
    return "state" in t || "province" in t || "region" in t || "county" in t
}

private fun VaultAutofillService.FieldNode.looksPostalCode(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "postal-code" || ac == "zip") return true
    val t = tokens
    return "zip" in t || "zipcode" in t || "postal" in t ||
        "postcode" in t || "pincode" in t
}

private fun VaultAutofillService.FieldNode.looksCountry(): Boolean {
    val ac = attr("autocomplete")
    if (ac == "country" || ac == "country-name") return true
    return "country" in tokens
}

/** Split a `YYYYMM`, `MM/YY` or `MM/YYYY` string into month and two-digit year.
 * Returns null if it doesn't look like a real expiry. */
private fun parseExpiry(raw: String): ExpiryParts? {
    val digits = raw.filter { it.isDigit() }
    // Fewer than three digits cannot hold a two-digit month plus any year digit.
    if (digits.length < 3) return null
    val (monthDigits, yearDigits) = when {
        // Six digits whose first four fall in 2000..2099 are read as YYYYMM, so "202407" gives
        // month 07 and year 24. Anything else takes the first two digits as the month. For
        // example, "12/2027" gives digits "122027", and "1220" is out of range, so the result is
        // month 12, year 27.
        digits.length == 6 && digits.substring(0, 4).toIntOrNull()?.let { it in 2000..2099 } == true ->
            digits.substring(4) to digits.substring(0, 4)
        else -> digits.substring(0, 2) to digits.substring(2)
    }
    val mInt = monthDigits.toIntOrNull() ?: return null
    if (mInt !in 1..12) return null
    // Re-formatting the parsed int keeps the month at exactly two digits in both the returned
    // month and the "MM/YY" string.
    val month = mInt.toString().padStart(2, '0')
    // A longer year keeps only its last two digits. A single year digit is zero-padded, so "125"
    // gives month 12 and year "05".
    val year = if (yearDigits.length >= 2) yearDigits.takeLast(2) else yearDigits.padStart(2, '0')
    return ExpiryParts(month, year, "$month/$year")
}

// ---------------------------------------------------------------------------
// Tokeniser — splits values on non-alphanumerics and camelCase boundaries,
// lowercases. So `oldPassword_2` -> {old, password, 2}, `BAT_LOWERCASE_L` ->
// {bat, lowercase, l}, `RE_EMAIL_CONFIRM` -> {re, email, confirm}.
// ---------------------------------------------------------------------------

private fun tokenize(vararg values: String?): Set<String> {
    // The insertion-ordered set removes duplicates but keeps first-seen order. hostFromName
    // depends on that order when it picks the first usable token.
    val out = LinkedHashSet<String>()
    for (v in values) {
        if (v.isNullOrBlank()) continue
        // Insert spaces before camelCase boundaries before lowercasing.
        val spaced = v.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase()
        // Any run of characters other than a-z or 0-9 splits tokens. A leading separator yields an
        // empty piece, which the blank check drops.
        for (raw in spaced.split(Regex("[^a-z0-9]+"))) {
            if (raw.isNotBlank()) out.add(raw)
        }
    }
    return out
}

/**
 * Keys are exact package names, and several packages may map to the same host.
 */
private val knownPackageHosts: Map<String, String> = mapOf(
    // Social
    "com.instagram.android" to "instagram.com",
    "com.facebook.katana" to "facebook.com",
    "com.facebook.orca" to "messenger.com",
    "com.facebook.lite" to "facebook.com",
    // Google
    "com.google.android.gm" to "mail.google.com",
    "com.google.android.youtube" to "youtube.com",
    "com.google.android.apps.maps" to "google.com",
    "com.google.android.apps.photos" to "photos.google.com",
    "com.google.android.apps.docs" to "drive.google.com",
    "com.google.android.apps.tachyon" to "meet.google.com",
    "com.google.android.calendar" to "calendar.google.com",
    // Twitter / X
    "com.twitter.android" to "twitter.com",
    "com.x.android" to "x.com",
    // Snapchat
    "com.snapchat.android" to "snapchat.com",
    // WhatsApp
    "com.whatsapp" to "whatsapp.com",
    "com.whatsapp.w4b" to "whatsapp.com",
    // WeChat
    "com.tencent.mm" to "wechat.com",
    "com.tencent.mobileqq" to "im.qq.com",
    // Netflix / Spotify
    "com.netflix.mediaclient" to "netflix.com",
    "com.spotify.music" to "spotify.com",
    // Amazon
    "com.amazon.mShop.android.shopping" to "amazon.com",
    "com.amazon.avod.thirdpartyclient" to "primevideo.com",
    // eBay / LinkedIn / Reddit / Tumblr / Pinterest
    "com.ebay.mobile" to "ebay.com",
    "com.linkedin.android" to "linkedin.com",
    "com.reddit.frontpage" to "reddit.com",
    "com.tumblr" to "tumblr.com",
    "com.pinterest" to "pinterest.com",
    // Dating / Rides
    "com.tinder" to "tinder.com",
    "com.ubercab" to "uber.com",
    "com.ubercab.eats" to "ubereats.com",
    "com.lyft.android" to "lyft.com",
    // Communication / Collaboration
    "com.slack" to "slack.com",
    "com.discord" to "discord.com",
    "com.microsoft.office.outlook" to "outlook.live.com",
    "com.microsoft.skydrive" to "onedrive.live.com",
    "com.microsoft.emmx" to "microsoft.com",           // Edge
    "com.microsoft.office.officehubrow" to "microsoft.com",
    "com.dropbox.android" to "dropbox.com",
    // Encrypted / private messengers
    "ch.threema.app" to "threema.ch",
    "org.thoughtcrime.securesms" to "signal.org",      // Signal
    "org.telegram.messenger" to "telegram.org",
    // Browsers
    "org.mozilla.firefox" to "mozilla.org",
    "com.opera.browser" to "opera.com",
    "com.brave.browser" to "brave.com",
    // Health & Fitness
    "com.fitnesspal" to "myfitnesspal.com",
    "com.myfitnesspal.android" to "myfitnesspal.com",
    "com.myfitnesspal.mfp" to "myfitnesspal.com",
    // Finance / Crypto
    "com.paypal.android.p2pmobile" to "paypal.com",
    "com.coinbase.android" to "coinbase.com",
    "com.binance.dev" to "binance.com",
    // Video / streaming (extra coverage)
    "com.zhiliaoapp.musically" to "tiktok.com",
    "com.ss.android.ugc.trill" to "tiktok.com",
    // Shopping / Travel (extra)
    "com.alibaba.aliexpresshd" to "aliexpress.com",
    "com.shopee.app" to "shopee.com",
    "com.airbnb.android" to "airbnb.com",
    "com.booking" to "booking.com",
    "com.tripadvisor.tripadvisor" to "tripadvisor.com",
    // Music / audio
    "com.deezer.android.app" to "deezer.com",
    "com.tidal.android" to "tidal.com",
    "com.soundcloud.android" to "soundcloud.com",
    // Video (extra)
    "com.disney.disneyplus" to "disneyplus.com",
    "com.hbo.hbonow" to "hbomax.com",
    "com.twitch.android.app" to "twitch.tv",
    // Games (with unambiguous .com vendor domains)
    "com.steam.android" to "steampowered.com",
    "com.epicgames.portal" to "epicgames.com",
    "com.riotgames.mobile.leagueplay" to "riotgames.com",
    // Developer
    "com.github.android" to "github.com",
    "com.atlassian.android.jira.core" to "atlassian.com",
    "com.cloudflare.onedotonedotonedot" to "cloudflare.com",
    // Video conferencing
    "us.zoom.videomeetings" to "zoom.us",
    "com.skype.raider" to "skype.com",
    "com.viber.voip" to "viber.com",
    "com.linecorp.line" to "line.me",
    "jp.naver.line.android" to "line.me",
    "com.kakao.talk" to "kakao.com",
    // Productivity
    "com.evernote" to "evernote.com",
    "com.notion.id" to "notion.so",
    "com.duolingo" to "duolingo.com",
    "com.udemy.android" to "udemy.com",
    "com.coursera.android" to "coursera.org",
    "com.khanacademy.android" to "khanacademy.org",
    // Productivity / creative
    "com.canva.editor" to "canva.com",
    "com.adobe.reader" to "adobe.com",
    "com.grammarly.android.keyboard" to "grammarly.com",
    // Health / Fitness (extra)
    "com.strava" to "strava.com",
    "com.fitbit.FitbitMobile" to "fitbit.com",
    "com.garmin.android.apps.connectmobile" to "garmin.com",
    // Finance / banking apps (extra)
    "com.revolut.revolut" to "revolut.com",
    "com.venmo" to "venmo.com",
    "com.squareup.cash" to "cash.app",
    "com.chase.sig.android" to "chase.com",
    "com.infonow.bofa" to "bankofamerica.com",
    "com.wf.wellsfargomobile" to "wellsfargo.com",
    "com.americanexpress.android.acctsvcs.us" to "americanexpress.com",
    "com.citi.citimobile" to "citi.com",
    // Food delivery
    "com.dd.doordash" to "doordash.com",
    // Dating (extra)
    "com.grindrapp.android" to "grindr.com",
    "com.bumble.app" to "bumble.com",
    "com.match.android.matchmobile" to "match.com",
    // Regional super-apps
    "com.zhihu.android" to "zhihu.com",
    "com.baidu.searchbox" to "baidu.com",
    "com.sina.weibo" to "weibo.com",
    "com.netease.cloudmusic" to "music.163.com",
    "com.taobao.taobao" to "taobao.com",
    "com.jingdong.app.mall" to "jd.com",
    "com.xingin.xhs" to "xiaohongshu.com",
)

/**
 * These words say nothing about the brand, so they are never chosen as a host name.
 */
private val genericTokens = setOf(
    "com", "org", "net", "io", "co", "gov", "edu", "me", "app", "apps",
    "android", "mobile", "client", "beta", "alpha", "dev", "debug", "release",
    "production", "prod", "stage", "staging", "test", "testing",
    "inc", "llc", "ltd", "corp", "corporation", "limited",
    "the", "www", "online", "official", "hq",
    "group", "global", "support", "help", "service", "services", "application",
)

private fun hostTokensOverlap(registrableHost: String, tokens: Set<String>): Boolean {
    // Only the label before the first dot is compared, e.g. "instagram" for "instagram.com". A
    // label shorter than three characters never matches.
    val hostToken = registrableHost.substringBefore('.').lowercase()
    if (hostToken.length < 3) return false
    // Tokens under four characters never match. Containment works both ways, so the token "insta"
    // matches "instagram", and so does "instagramlite".
    return tokens.any { token ->
        if (token.length < 4) return@any false
        // Exact match or containment in either direction; short tokens are ignored.
        hostToken == token || hostToken.contains(token) || token.contains(hostToken)
    }
}

private fun hostFromName(name: String): String? {
    val tokens = tokenize(name)
    // Tokens come in tokenize order. Generic package, TLD and build-variant words are skipped. For
    // example, "com.spotify.music" yields "spotify.com". The result is null when no token of three
    // or more characters remains.
    val candidate = tokens.firstOrNull { it.length >= 3 && it !in genericTokens }
        ?: return null
    // The ".com" suffix is always appended, whatever the name's own top-level domain.
    return "$candidate.com"
}
