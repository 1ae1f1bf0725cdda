package com.zenribex.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Greys are shared: G900 and G500 back TextPrimary, TextSecondary and NavInactive.
 */
object GrayScale {
    val G300 = Color(0xFFBBBBBB)
    val G500 = Color(0xFF888888)
    val G700 = Color(0xFF555555)
    val G900 = Color(0xFF333333)
}
