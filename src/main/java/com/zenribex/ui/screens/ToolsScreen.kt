/*
 * Renders a full-size column on the page background with a bold title above a single clickable
 * card. Tapping the card only forwards to the caller's onOpenDeploy callback. The screen keeps no
 * state of its own, so whatever follows the tap is up to the caller.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.cardBg
import com.zenribex.ui.theme.pageBg

/**
 * onOpenDeploy defaults to a no-op, so a caller that omits it gets a card that does nothing when
 * tapped.
 */
@Composable
fun ToolsScreen(
    onOpenDeploy: () -> Unit = {},
) {
    // background comes before padding, so the page colour fills the whole screen edge to edge
    // while the content sits 16dp inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "工具",
            color = GrayScale.G900,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(16.dp))

        // fillMaxWidth is applied before clickable, so the whole width of the card, not just the
        // text, responds to a tap.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenDeploy() },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            Text("🚀 一键部署", modifier = Modifier.padding(16.dp), color = GrayScale.G900, fontSize = 16.sp)
        }
    }
}
