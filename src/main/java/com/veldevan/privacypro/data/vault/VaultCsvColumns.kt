/*
 * Records the CSV column index of each password field, with -1 meaning absent, and derives the
 * name column and header detection from those indexes.
 */
package com.veldevan.privacypro.data.vault

/** Header-based password CSV column mapping. */
internal class VaultCsvColumns {
    var preferredName: Int = -1
    var fallbackName: Int = -1
    var url: Int = -1
    var user: Int = -1
    var email: Int = -1
    var pass: Int = -1
    var note: Int = -1
    var account: Int = -1
    var modelType: Int = -1

    /**
     * Takes the first non-negative index among preferredName, fallbackName and account, in that
     * order; for example, -1, 3, 5 gives 3.
     */
    val name: Int get() = preferredName.takeIf { it >= 0 } ?: fallbackName.takeIf { it >= 0 } ?: account.takeIf { it >= 0 } ?: -1
    /**
     * A note column alone does not count as a header.
     */
    val hasHeader: Boolean get() = pass >= 0 || user >= 0 || email >= 0 || url >= 0 || name >= 0 || modelType >= 0
}
