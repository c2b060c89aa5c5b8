package com.veldevan.privacypro.ui.liquidglass

/** A size value together with the string resource used to display it. */
private data class FormattedSize(val value: Number, val resId: Int)
