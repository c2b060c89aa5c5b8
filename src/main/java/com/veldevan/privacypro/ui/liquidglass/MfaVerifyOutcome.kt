package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseChallengeFactor
import com.veldevan.privacypro.data.supabase.supabaseListMfaFactors
import com.veldevan.privacypro.data.supabase.supabaseVerifyFactor

/**
 * Challenge and verify errors come back as a failed Result instead of being thrown.
 */
internal suspend fun verifyMfaOutcome(
    token: String,
    factorId: String,
    mfaChallengeId: MutableState<String?>,
    mfaCode: MutableState<String>,
): Result<SupabaseSession> = runCatching {
    // Reuse a pending challenge, otherwise start a new one
    val challengeId = mfaChallengeId.value
        ?: supabaseChallengeFactor(token, factorId)
    // The code is read from state at call time.
    supabaseVerifyFactor(
        token,
        factorId,
        challengeId,
        mfaCode.value,
    )
}

/**
 * After a first sign-in step: when the account has a verified TOTP factor, opens the MFA code step
 * (fills the factor and the aal1 token the code is checked with) and returns true; the sign-in
 * then waits for the code. A failed factor lookup is thrown: signing in without the second
 * factor is never the fallback.
 */
internal suspend fun beginMfaIfEnrolled(
    mfaFactorId: MutableState<String?>,
    mfaFriendlyName: MutableState<String?>,
    mfaAccessToken: MutableState<String?>,
    mfaChallengeId: MutableState<String?>,
    mfaCode: MutableState<String>,
    mfaError: MutableState<String?>,
    session: SupabaseSession,
): Boolean {
    val factor = supabaseListMfaFactors(session.accessToken)
        .firstOrNull { it.type == "totp" && it.status == "verified" }
        ?: return false
    mfaAccessToken.value = session.accessToken
    mfaFriendlyName.value = factor.friendlyName
    // A new sign-in starts a new challenge.
    mfaChallengeId.value = null
    mfaCode.value = ""
    mfaError.value = null
    mfaFactorId.value = factor.id
    return true
}
