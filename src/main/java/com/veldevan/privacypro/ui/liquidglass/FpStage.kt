package com.veldevan.privacypro.ui.liquidglass

/** Steps of the forgot-password flow. */
internal enum class FpStage { EMAIL, CODE, PASSWORD }
