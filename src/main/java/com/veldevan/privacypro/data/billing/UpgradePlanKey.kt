package com.veldevan.privacypro.data.billing

/**
 * The plans a user can hold. The names are persisted (PremiumPrefs), so renaming one loses it.
 */
enum class UpgradePlanKey { Free, Monthly, Yearly, Lifetime }
