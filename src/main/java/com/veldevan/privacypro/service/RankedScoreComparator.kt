package com.veldevan.privacypro.service

/** Orders ranked logins by score, highest first. */
internal class RankedScoreComparator : Comparator<Ranked> {
    /**
     * Swapped arguments give descending order. Equal scores compare as 0.
     */
    override fun compare(a: Ranked, b: Ranked): Int = compareValues(b.score, a.score)
}
