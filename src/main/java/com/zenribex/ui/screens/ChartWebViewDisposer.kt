/*
 * Releases the chart WebView when a Compose DisposableEffect ends, destroying whatever WebView the
 * shared state holds, if any.
 */
package com.zenribex.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChartWebViewDisposer(private val webViewDelegate: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webViewDelegate.value?.destroy()
    }
}
