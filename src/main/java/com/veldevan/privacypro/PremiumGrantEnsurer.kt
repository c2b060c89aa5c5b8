/*
 * Suspending wrapper that passes the context to ensurePremiumHardcodedGranted and returns its
 * result.
 */
package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.premium.ensurePremiumHardcodedGranted

internal suspend fun ensurePremiumGranted(context: Context) = ensurePremiumHardcodedGranted(context)
