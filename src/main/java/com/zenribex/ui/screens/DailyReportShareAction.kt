/*
 * Share button that captures the given view as a PNG, saves it in the app cache and offers it to
 * other apps through a chooser titled "share daily report". The outcome is reported through
 * shareHint, which is cleared on success and set to a failure message on any exception.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import androidx.core.view.drawToBitmap
import java.io.File
import java.io.FileOutputStream

@Composable
internal fun RowScope.DailyReportShareAction(view: View, context: Context, selectedDate: MutableState<String>, shareHint: MutableState<String>) {
    IconButton(onClick = {
        try {
            // drawToBitmap throws if the view has not been laid out, and the catch below handles
            // that.
            val bitmap = view.drawToBitmap()
            val dir = File(context.cacheDir, "report_share")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // There is one file per date, so a selectedDate value d gives daily_report_d.png, and
            // sharing the same date again overwrites it.
            val file = File(dir, "daily_report_" + selectedDate.value + ".png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // getUriForFile throws if no provider with this authority covers the report_share
            // directory.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val intent = android.content.Intent("android.intent.action.SEND").apply {
                setType("image/png")
                putExtra("android.intent.extra.STREAM", uri)
                // grant the receiver read access to the shared file
                addFlags(1)
            }
            context.startActivity(android.content.Intent.createChooser(intent, "分享每日报告"))
            shareHint.value = ""
        } catch (error: Exception) {
            // A null message leaves only the "share failed" prefix.
            shareHint.value = "分享失败: ${error.message ?: ""}"
        }
    }) {
        Icon(Icons.Default.Share, contentDescription = null)
    }
}
