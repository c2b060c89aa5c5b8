package com.veldevan.privacypro

import android.content.Context
import com.veldevan.privacypro.data.premium.ensureDefaultPlanTierIfUnset

/** Sets the default plan tier if none is set yet — see [ensureDefaultPlanTierIfUnset]. */
private fun ensureDefaultPlanTierNow(context: Context) = ensureDefaultPlanTierIfUnset(context)
