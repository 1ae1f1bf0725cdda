/*
 * Builds a light and a dark Material 3 color scheme from the shared palette, then wraps content in
 * MaterialTheme with the scheme picked by the darkTheme flag, which defaults to the system
 * dark-mode setting.
 */
package com.zenribex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light background is a gray different from PageBg, and surface repeats CardBg's value as a
 * literal, so changing CardBg alone leaves surface unchanged.
 */
private val LightColorScheme = lightColorScheme(
    primary = Primary,                    // #16CCA6 青绿色
    onPrimary = Color.White,              // #FFFFFF 白色
    primaryContainer = CardBg,          // #EAFEF4 浅薄荷绿色
    onPrimaryContainer = TextPrimary,        // #333333 深灰色

    secondary = PrimaryDark,
    onSecondary = Color.White,

    error = RedDanger,
    onError = Color.White,

    background = Color(0xFFECECEC),      // #ECECEC 页面灰色背景
    onBackground = Color(0xFF444444),
    surface = Color(0xFFEAFEF4),          // #EAFEF4 浅薄荷绿色卡片
    onSurface = Color(0xFF444444),
    surfaceVariant = CardBg,              // #EAFEF4
    onSurfaceVariant = TextSecondary,     // #888888

    outline = Color(0xFFB2E6D8),          // #B2E6D8 浅青绿色
)

// 深色模式
private val DarkColorScheme = darkColorScheme(
    primary = Primary,                    // #16CCA6 青绿色
    onPrimary = Color.White,              // #FFFFFF 白色
    primaryContainer = Color(0xFF2A2A4E), // #2A2A4E 深蓝紫色
    onPrimaryContainer = Color(0xFFB0B0B0),    // #B0B0B0 浅灰色

    secondary = PrimaryDark,
    onSecondary = Color.White,

    error = RedDanger,
    onError = Color.White,

    background = Color(0xFF1A1A2E),       // #1A1A2E 深蓝黑背景
    onBackground = Color.White,           // #FFFFFF 白色
    surface = Color(0xFF2A2A4E),          // #2A2A4E 深蓝紫色
    onSurface = Color(0xFFB0B0B0),       // #B0B0B0 浅灰色
    surfaceVariant = Color(0xFF2A2A4E),
    onSurfaceVariant = Color(0xFFB0B0B0),

    outline = Color(0xFF52527A),
)

/**
 * Callers can pass true or false to force either scheme regardless of the system setting; slots
 * not set in either scheme keep Material 3 defaults.
 */
@Composable
fun ZenriBexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // 根据 darkTheme 选择深色或浅色配色
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
