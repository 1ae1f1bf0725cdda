package com.zenribex.ui.theme

// The screens read the theme under these lower-case names.
val primary = Primary
val pageBg = PageBg
val cardBg = CardBg
val greenOk = GreenOk
val redDanger = RedDanger
val textSecondary = TextSecondary
val buttonCapsule = ButtonCapsule
