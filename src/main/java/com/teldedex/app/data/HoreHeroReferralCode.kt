/*
 * Rewrites TGO plus digits, in any letter case, to HHO with the same digits; any other input is
 * only trimmed.
 */
package com.teldedex.app.data

internal fun String.toHoreHeroReferralCode(): String {
    val normalizedCode = trim()
    // For example, " tgo007 " becomes "HHO007", while "TGOX1" fails the digits-only rule and stays
    // unchanged.
    return if (normalizedCode.matches(Regex("^TGO[0-9]+$", RegexOption.IGNORE_CASE))) {
        "HHO${normalizedCode.substring(3)}"
    } else {
        normalizedCode
    }
}
