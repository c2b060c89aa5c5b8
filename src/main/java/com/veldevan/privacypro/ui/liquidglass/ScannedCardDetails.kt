package com.veldevan.privacypro.ui.liquidglass

/**
 * Any of the three fields may be null independently of the others.
 */
data class ScannedCardDetails(
    val number: String?,
    val expiry: String?,
    val holder: String?,
)

/** Words printed on cards that are never the holder's name. */
private val cardWords = setOf(
    "VALID", "THRU", "FROM", "UNTIL", "GOOD", "EXPIRES", "MONTH", "YEAR", "BANK", "DEBIT", "CREDIT",
    "CARD", "VISA", "MASTERCARD", "AMERICAN", "EXPRESS", "DISCOVER", "DINERS", "CLUB", "JCB",
    "UNIONPAY", "PLATINUM", "GOLD", "CLASSIC", "BUSINESS", "ELECTRON", "MAESTRO", "MEMBER", "SINCE",
)

/**
 * Reads a card's number, expiry and holder out of OCR text. The number is the first run of 13 to
 * 19 digits (spaces or dashes between groups) that passes the Luhn check; the expiry is the latest
 * MM/YY date; the holder is an upper-case line of two to four words that are not card words.
 */
internal fun parseScannedCard(text: String): ScannedCardDetails {
    val number = Regex("""\d(?:[ -]?\d){12,18}""").findAll(text)
        .map { m -> m.value.filter { it.isDigit() } }
        .firstOrNull { luhnValid(it) }
    // "Valid from" and "valid thru" can both be printed; the later date is the expiry.
    val expiry = Regex("""(?<!\d)(0[1-9]|1[0-2])\s?[/-]\s?(\d{4}|\d{2})(?!\d)""").findAll(text)
        .map { it.groupValues[1] to it.groupValues[2].takeLast(2) }
        .maxByOrNull { (month, year) -> year + month }
        ?.let { (month, year) -> "$month/$year" }
    val holder = text.lines().map { it.trim() }.firstOrNull { line ->
        val words = line.split(Regex("\\s+"))
        words.size in 2..4 && line == line.uppercase() &&
            line.all { it.isLetter() || it == ' ' || it == '.' || it == '-' || it == '\'' } &&
            words.none { it.trimEnd('.') in cardWords }
    }
    return ScannedCardDetails(number, expiry, holder)
}

/** The Luhn check digit test every payment card number passes. */
private fun luhnValid(digits: String): Boolean {
    var sum = 0
    digits.reversed().forEachIndexed { i, c ->
        val d = c - '0'
        sum += if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }
    return sum % 10 == 0
}
