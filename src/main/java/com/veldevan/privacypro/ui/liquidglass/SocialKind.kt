/*
 * Private enum naming two social kinds, usable only inside this file.
 */
package com.veldevan.privacypro.ui.liquidglass

private enum class SocialKind { Google, Facebook }
