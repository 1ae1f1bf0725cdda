/*
 * Builds a draw lambda that paints the trend chart in layers, each drawn over the one before:
 * target band, grid, tick lines and labels, fill, a dashed now marker, the line, dashed band
 * edges, the tapped point and the latest value. Everything except the value badge is shifted by
 * the pan read from offsetX. The badge therefore stays pinned while the chart scrolls. The lambda
 * reads offsetX and tapIndex each time it runs, so changes made by the pointer handlers appear on
 * the next draw.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import com.zenribex.BackendApiClient
import com.zenribex.ui.theme.greenOk
import com.zenribex.ui.theme.primary

/**
 * Draws the trend chart's background: the target band, the grid, the time labels, the glucose
 * line, the selected point and the badge with the current value.
 */
@Suppress("FunctionName")
internal fun TrendCanvasBehindDraw(
    bigLayout: TextLayoutResult?,
    offsetX: MutableFloatState,
    cw: Float,
    tickLayouts: List<Pair<Tick, TextLayoutResult>>,
    fill: Path,
    fillBrush: Brush,
    n: Int,
    xs: FloatArray,
    nowLayout: TextLayoutResult?,
    line: Path,
    points: List<BackendApiClient.GlucosePointV1>,
    latestSgv: Float?,
    gridColor: Color,
    tapIndex: MutableState<Int>,
    cacheScope: CacheDrawScope,
): (DrawScope.() -> Unit) = {
    val pan = offsetX.floatValue
    val ch = size.height
    translate(left = pan) {
        // A value v maps to y = ch - ch*(v-2)/10, so 2 sits at the bottom and 12 at the top; with
        // ch = 200, 3.9 gives 162 and 10 gives 40, which puts tHi above tLo.
        val tLo = (ch - ch * ((3.9f - 2f) / 10f)).coerceIn(0f, ch)
        val tHi = (ch - ch * ((10f - 2f) / 10f)).coerceIn(0f, ch)
        // The height tLo - tHi is positive because the higher bound lies nearer the top of the
        // canvas.
        drawRect(
            color = greenOk.copy(alpha = 0.13f),
            topLeft = Offset(0f, tHi),
            size = Size(cw, tLo - tHi),
        )

        // Grid lines use the same value-to-y mapping as the band but are not clamped.
        listOf(3.9f, 5.0f, 7.0f, 10.0f).forEach { v ->
            val y = ch - ((v - 2f) / 10f) * ch
            drawLine(
                color = gridColor,
                start = Offset(0f, y),
                end = Offset(cw, y),
                strokeWidth = 0.5f,
            )
        }

        // Labels are bottom-aligned 3 dp above the lower edge and centred on their tick by
        // subtracting half the layout width.
        val labelTop = ch - 3.dp.toPx()
        tickLayouts.forEach { (tick, layout) ->
            val major = tick.is12h
            drawLine(
                color = if (major) Color(0xFF94A3B8) else gridColor,
                start = Offset(tick.x, 0f),
                end = Offset(tick.x, ch),
                strokeWidth = if (major) 1f else 0.6f,
            )
            drawText(
                layout,
                topLeft = Offset(tick.x - layout.size.width / 2f, labelTop - layout.size.height),
            )
        }

        // The fill goes after the grid so it covers the grid, and before the line so the line
        // stays on top.
        drawPath(fill, fillBrush)

        if (n > 0) {
            // The last x position marks now; the n > 0 check keeps xs[n - 1] from indexing an
            // empty array.
            val nowX = xs[n - 1]
            drawLine(
                color = Color(0xFFEF4444),
                start = Offset(nowX, 0f),
                end = Offset(nowX, ch),
                strokeWidth = 1.8f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f),
            )
            // The now label sits 4 dp left of the dashed line at a fixed 50 dp from the top.
            nowLayout?.let {
                drawText(
                    it,
                    topLeft = Offset(nowX - it.size.width - 4.dp.toPx(), 50.dp.toPx()),
                )
            }
        }

        drawPath(line, primary, style = Stroke(width = 2f, cap = StrokeCap.Round))

        // Band edges are drawn after the fill and line so the dashed bounds stay visible over
        // them.
        drawLine(
            color = greenOk,
            start = Offset(0f, tLo),
            end = Offset(cw, tLo),
            strokeWidth = 1.2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)),
        )
        drawLine(
            color = Color(0xFFF59E0B),
            start = Offset(0f, tHi),
            end = Offset(cw, tHi),
            strokeWidth = 1.2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)),
        )

        val ti = tapIndex.value
        // A tapIndex of -1, or one left over after the point list shrank, skips the marker instead
        // of indexing xs or points out of range.
        if (ti in 0 until n) {
            val tx = xs[ti]
            val ty = cacheScope.trendYOf(points[ti].sgv)
            drawLine(
                color = Color(0xFF94A3B8),
                start = Offset(tx, 0f),
                end = Offset(tx, ch),
                strokeWidth = 1f,
            )
            // A white circle drawn under a smaller coloured one gives the point a ring.
            drawCircle(color = Color.White, radius = 4f, center = Offset(tx, ty))
            drawCircle(color = primary, radius = 2.5f, center = Offset(tx, ty))
        }

        latestSgv?.let { v ->
            if (n > 0) {
                val lx = xs[n - 1]
                val ly = cacheScope.trendYOf(v)
                drawCircle(color = Color.White, radius = 5f, center = Offset(lx, ly))
                drawCircle(color = primary, radius = 3.5f, center = Offset(lx, ly))
            }
        }
    }
    if (bigLayout != null) {
        // The badge is drawn outside translate, so panning never moves it.
        val pad = 8.dp.toPx()
        val badgePadX = 8.dp.toPx()
        val badgePadY = 4.dp.toPx()
        val bw = bigLayout.size.width + badgePadX * 2
        val bh = bigLayout.size.height + badgePadY * 2
        // Right-aligned with pad margin; at density 1, width 400 and text 60 wide give bw 76 and
        // bx 316.
        val bx = size.width - bw - pad
        val by = pad
        drawRoundRect(
            color = Color(0xFF111827).copy(alpha = 0.72f),
            topLeft = Offset(bx, by),
            size = Size(bw, bh),
            cornerRadius = CornerRadius(10f, 10f),
        )
        // Because bh adds badgePadY above and below the text, this vertical offset equals
        // badgePadY.
        drawText(bigLayout, topLeft = Offset(bx + badgePadX, by + (bh - bigLayout.size.height) / 2f))
    }
}
