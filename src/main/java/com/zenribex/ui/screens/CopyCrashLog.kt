/*
 * Copies the current crash log text to the clipboard and shows a toast. A null log is copied as an
 * empty string, and any Throwable during the copy shows a failure toast instead.
 */
package com.zenribex.ui.screens

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CopyCrashLog(
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val context: android.content.Context,
    private val crashLogText: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        try {
            val text = crashLogText.value ?: ""
            clipboard.setText(androidx.compose.ui.text.AnnotatedString(text))
            Toast.makeText(context, "已复制崩溃日志", Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            Toast.makeText(context, "复制失败", Toast.LENGTH_SHORT).show()
        }
    }
}
