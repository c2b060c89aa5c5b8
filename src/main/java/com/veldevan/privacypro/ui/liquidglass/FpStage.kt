package com.veldevan.privacypro.ui.liquidglass

/** Steps of the forgot-password flow. */
private enum class FpStage { EMAIL, CODE, PASSWORD }
