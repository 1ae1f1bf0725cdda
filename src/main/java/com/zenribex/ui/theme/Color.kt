package com.zenribex.ui.theme

import androidx.compose.ui.graphics.Color

// === 品牌主色系 ===
val Primary = Color(0xFF16CCA6)          // 青绿色
val PrimaryDark = Color(0xFF12A88A)      // 深青绿色
val Accent = Color(0xFF39AF81)           // 绿色强调

// === 页面背景 ===
val PageBg = Color(0xFFF0FAF7)           // 浅绿灰色背景
val CardBg = Color(0xFFEAFEF4)           // 卡片浅薄荷绿色
val CardBgEnd = Color(0xFFFFFFFF)        // 白色
/**
 * The alpha byte 0x1A is 26 of 255, about 10% opaque black.
 */
val CardShadow = Color(0x1A000000)       // 半透明黑色阴影

// === 文字色 ===
val TextPrimary = GrayScale.G900         // 文字深灰色（主要内容）
val TextSecondary = GrayScale.G500       // 文字灰色（次要内容）

// === 导航栏 ===
val NavBg = Color(0xFFFFFFFF)            // 白色
val NavActive = Primary                   // 主色（选中态）
val NavInactive = GrayScale.G500         // 灰色（未选中态）

// === 状态栏 ===
val StatusBar = Primary

// === 按钮 ===
val ButtonCapsule = Primary

// === 深色模式 ===
val DarkBg = Color(0xFF1A1A2E)           // 深蓝黑背景
/**
 * The alpha byte 0xDA is 218 of 255, so the title bar is about 85% opaque.
 */
val DarkTitleBar = Color(0xDA16213E)      // 半透明深蓝色

// === 语义色 ===
val GreenOk = Color(0xFF34D399)          // 绿色（正常）
val YellowWarn = Color(0xFFFBBF24)       // 黄色（警告）
val RedDanger = Color(0xFFEF4444)        // 红色（危险）

// === 层级色 ===
val Layer1Color = Color(0xFF00897B)      // 1级青绿色
val Layer2Color = Color(0xFF1976D2)      // 2级蓝色
val Layer3Color = Color(0xFF7B1FA2)      // 3级紫色
val Layer4Color = Color(0xFFF57C00)      // 4级橙色
val Layer5Color = Color(0xFF00695C)      // 5级深青色
val Layer6Color = Color(0xFFC62828)      // 6级红色
val Layer7Color = Color(0xFF7E57C2)      // 7级浅紫色
val Layer8Color = Color(0xFF2E7D32)      // 8级深绿色

/**
 * Levels 1 to 8 get their own colour; 0, negative numbers and anything above 8 fall back to
 * Primary.
 */
fun getLayerColor(level: Int): Color = when (level) {
    1 -> Layer1Color
    2 -> Layer2Color
    3 -> Layer3Color
    4 -> Layer4Color
    5 -> Layer5Color
    6 -> Layer6Color
    7 -> Layer7Color
    8 -> Layer8Color
    else -> Primary
}
