/*
 * Suspending wrapper that passes the context to ensureDefaultPlanTierIfUnset and returns its
 * result.
 */
package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.premium.ensureDefaultPlanTierIfUnset

internal suspend fun ensureDefaultPlanTier(context: Context) = ensureDefaultPlanTierIfUnset(context)
