/*
 * Top-bar back icon that passes clicks straight to the caller's onBack callback.
 */
package com.zenribex.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun DailyReportBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // A null contentDescription gives accessibility services no label for this icon.
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
