/*
 * Names the two privacy AI modes: Local and ChatGpt.
 */
package com.veldevan.privacypro.ui.liquidglass

internal enum class PrivacyAiMode { Local, ChatGpt }
