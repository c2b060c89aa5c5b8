/*
 * Wraps content in a Material 3 theme that always uses one fixed dark color scheme, whatever the
 * system setting, while keeping the typography already in effect.
 */
package com.veldevan.privacypro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here, such as error colors, keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF49FF88),
    onPrimary = Color(0xFF00180A),
    secondary = Color(0xFF1A7A3D),
    onSecondary = Color(0xFFE9FFF1),
    tertiary = Color(0xFF2FFF72),
    onTertiary = Color(0xFF00180A),

    background = Color(0xFF000000),
    onBackground = Color(0xFFE9FFF1),

    surface = Color(0xFF050705),
    onSurface = Color(0xFFE9FFF1)
)

@Composable
fun PrivacyProTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}
