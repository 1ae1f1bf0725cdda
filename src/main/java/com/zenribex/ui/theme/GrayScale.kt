/*
 * Holds four fixed gray shades; each lower-case getter returns the same Color as its upper-case
 * counterpart.
 */
package com.zenribex.ui.theme

import androidx.compose.ui.graphics.Color

object GrayScale {
    val G300 = Color(0xFFBBBBBB)
    val G500 = Color(0xFF888888)
    val G700 = Color(0xFF555555)
    val G900 = Color(0xFF333333)

    // Lower-case names the screens use.
    val g300 @JvmName("g300") get() = G300
    val g500 @JvmName("g500") get() = G500
    val g700 @JvmName("g700") get() = G700
    val g900 @JvmName("g900") get() = G900
}
