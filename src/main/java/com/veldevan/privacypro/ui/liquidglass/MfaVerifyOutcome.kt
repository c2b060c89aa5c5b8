package com.veldevan.privacypro.ui.liquidglass

import androidx.compose.runtime.MutableState
import com.veldevan.privacypro.data.supabase.SupabaseSession
import com.veldevan.privacypro.data.supabase.supabaseChallengeFactor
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
