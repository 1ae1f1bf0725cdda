/*
 * Builds an interactive glucose chart as a self-contained HTML page and shows it in a WebView
 * inside Compose. GlucoseChartView turns backend points into newest-first ChartEntry values
 * through tsMillis, then hands them to buildChartHtml. buildChartHtml projects each reading into
 * SVG coordinates and emits the target band, grid, time labels, coloured curve and markers. It
 * also embeds a script that pans the chart and shows a cursor and tooltip for the touched reading.
 * The page is rebuilt only when its inputs change, and the WebView reloads only when the HTML
 * string differs from the one it last loaded.
 */
package com.zenribex.ui.components

import android.webkit.WebView
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenribex.BackendApiClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Returns epoch milliseconds in the device's default time zone, or 0 for blank or unparseable
 * input. Every "T" is replaced by a space so ISO-style "2024-01-02T03:04:05" parses like
 * "2024-01-02 03:04:05".
 */
internal fun tsMillis(ts: String): Long {
    if (ts.isBlank()) return 0L
    return try {
        val clean = ts.replace("T", " ")
        val fmt1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Tries the pattern with seconds first and falls back to minute precision when that parse
        // fails.
        val d = runCatching { fmt1.parse(clean) }.getOrNull() ?: SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(clean)
        d?.time ?: 0L
    } catch (_: Exception) { 0L }
}

private fun buildChartHtml(
    entries: List<ChartEntry>,
    arrow: String,
    hours: Int = 24,
): String {
    // At least two readings are needed, because the x scale divides by the time span between the
    // first and last entry.
    if (entries.size < 2) {
        return "<html><body style='margin:0;background:#fff;display:flex;align-items:center;justify-content:center;height:100%'>" +
            "<div style='font:14px sans-serif;color:#9CA3AF'>暂无血糖数据</div></body></html>"
    }
    // Entries must be newest first: the last entry gives the left edge of the time axis and the
    // first gives the right edge.
    val minTs = entries.last().timestamp
    val maxTs = entries.first().timestamp
    // Coerced to at least 1 ms so identical timestamps don't divide by zero.
    val duration = (maxTs - minTs).coerceAtLeast(1L).toDouble()
    val dataMinMmol = entries.minOfOrNull { it.mmol } ?: 2.0
    val dataMaxMmol = entries.maxOfOrNull { it.mmol } ?: 12.0
    // The y range always contains the 3.9 to 10.0 target band. The lower bound is clamped to
    // 1.5..3.9 and the upper to 10..25. For data 4.5..14, yLow=3.9, yHigh=14 and rangeY=10.1.
    val yLow = min(3.9, max(1.5, dataMinMmol)).toDouble()
    val yHigh = max(10.0, min(25.0, dataMaxMmol))
    val rangeY = max(yHigh - yLow, 0.1)
    val labelFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    // The plot spans x 48..1152 while the viewBox is only 600 wide, so about half the content is
    // visible at once and the rest is reached by panning.
    val svgW = 600; val svgH = 190; val left = 48; val right = 1152; val top = 8; val bottom = 168
    // Reversed to oldest first, so index 0 sits at the left edge and N-1 at the right.
    val points = entries.reversed()
    val N = points.size

    val pxX = FloatArray(N); val pxY = FloatArray(N); val vals = Array(N) { "" }
    val labels = Array(N) { "" }
    for (i in 0 until N) {
        // Linear time mapping: minTs lands on x=48 and maxTs on x=1152.
        pxX[i] = left + ((points[i].timestamp - minTs).toFloat()) / duration.toFloat() * (right - left)
        // The y axis is inverted for SVG. A reading equal to yLow maps to 168 (bottom) and one
        // equal to yHigh maps to 8 (top).
        pxY[i] = bottom - (((points[i].mmol - yLow) / rangeY) * (bottom - top)).toFloat()
        vals[i] = String.format("%.1f", points[i].mmol)
        labels[i] = labelFmt.format(Date(points[i].timestamp))
    }

    try {
        val html = StringBuilder()
        html.append("<html><head><meta charset=UTF-8><meta name=viewport content=width=device-width,initial-scale=1>")
        html.append("<style>*{margin:0;padding:0}body{background:#fff;overflow:hidden;position:relative}")
        html.append("svg{width:100%;height:190px;display:block;touch-action:none;border-radius:12px}")
        html.append("#cursorLine{position:absolute;top:${top.toInt()}px;width:2px;background:rgba(22,204,166,0.7);display:none;pointer-events:none;z-index:5;border-radius:1px}")
        html.append("#detailTp{position:absolute;background:#16CCA6;color:#fff;padding:6px 14px;border-radius:20px;font:bold 15px sans-serif;display:none;pointer-events:none;white-space:nowrap;z-index:20;box-shadow:0 3px 12px rgba(22,204,166,0.35)}")
        html.append("@keyframes fadeIn{from{opacity:0}to{opacity:1}}.anim{animation:fadeIn 0.3s ease-out}")
        html.append("</style></head><body>")

        html.append("<svg viewBox='0 0 $svgW $svgH' xmlns='http://www.w3.org/2000/svg' id='chart'>")
        html.append("<rect width='$svgW' height='$svgH' fill='#fff' rx='12'/>")
        // Everything inside this group moves with the pan transform. The background rect and the
        // gradient defs stay fixed.
        html.append("<g id='contentLayer'>")

        // Target Range
        val nhY = (bottom - ((10.0 - yLow)/rangeY) * (bottom - top)).toFloat()
        // nhY and nlY are the pixel rows of 10.0 and 3.9. Since yLow ≤ 3.9 and yHigh ≥ 10, the
        // band always lies inside the plot.
        val nlY = (bottom - ((3.9 - yLow)/rangeY) * (bottom - top)).toFloat()
        html.append("<rect x='$left' y='$nhY' width='${right - left}' height='${nlY - nhY}' fill='rgba(22,204,166,0.12)' rx='4'/>")
        // Low and high threshold lines
        html.append("<line x1='$left' y1='$nlY' x2='$right' y2='$nlY' stroke='#F14977' stroke-width='1' stroke-dasharray='3,3'/>")
        html.append("<line x1='$left' y1='$nhY' x2='$right' y2='$nhY' stroke='#E75946' stroke-width='1' stroke-dasharray='3,3'/>")

        // Y-axis grid lines and labels
        val stepYmmol = if (rangeY > 8.0) 2 else 1
        // Gridlines start at the first multiple of the step at or above yLow. With rangeY 10.1 the
        // step is 2, so lines fall at 4, 6, …, 14.
        var mv = ceil(yLow / stepYmmol) * stepYmmol
        while (mv <= yHigh + 0.1) {
            val fraction = (mv - yLow) / rangeY
            val yPos = bottom - fraction * (bottom - top)
            html.append("<line x1='$left' y1='$yPos' x2='$right' y2='$yPos' stroke='#ECECEC' stroke-width='1'/>")
            html.append("<text x='${left-6}' y='${yPos+4}' fill='#666666' font-size='${10}' text-anchor='end'>${mv}</text>")
            mv += stepYmmol
        }
        // mmol/L label
        html.append("<text x='${left-8}' y='${top+10}' fill='#9CA3AF' font-size='8' text-anchor='end'>mmol/L</text>")

        // X-axis time labels with grid lines
        var lastDay = -1
        // Label spacing depends on the hours window, and any unlisted value falls back to 6 hours.
        val interval = when(hours) { 1 -> 10*60*1000L; 3 -> 30*60*1000L; 4 -> 60*60*1000L; 6 -> 120*60*1000L; 12 -> 180*60*1000L; else -> 360*60*1000L }
        val offset = java.util.TimeZone.getDefault().getOffset(minTs)
        // Finds the first interval boundary in local time strictly after minTs. With 6-hour
        // spacing and minTs at 07:20 local, the remainder is 1h20m, so labels start at 12:00.
        val startTrigger = minTs - ((minTs + offset) % interval) + interval
        var t = startTrigger
        while (t < maxTs) {
            val xPos = (left + ((t - minTs).toFloat()) / duration.toFloat() * (right - left))
            val cal = java.util.Calendar.getInstance().apply { timeInMillis = t }
            val day = cal.get(Calendar.DAY_OF_YEAR)
            // The first label is never marked as a day change, because lastDay is still -1.
            val isDayChange = lastDay != -1 && day != lastDay
            val isHourStart = cal.get(Calendar.MINUTE) == 0

            // Day changes get a thick solid line, whole hours a translucent one, and other labels
            // plain grey.
            val (lineColor, lineW) = when {
                isDayChange -> "#16CCA6" to 2
                isHourStart -> "rgba(22,204,166,0.4)" to 1
                else -> "#ECECEC" to 1
            }
            html.append("<line x1='$xPos' y1='${top}' x2='$xPos' y2='${bottom}' stroke='$lineColor' stroke-width='$lineW'/>")
            html.append("<text x='$xPos' y='${bottom+14}' fill='#666666' font-size='9' text-anchor='middle'>")
            html.append(labelFmt.format(Date(t)))
            html.append("</text>")
            lastDay = day
            t += interval
        }

        // Point coordinates for the area fill
        val segments = pxX.toList().zip(pxY.toList())

        // Gradient fill under curve
        val firstX = pxX[0]; val firstY = pxY[0]
        // Starts and ends the polygon on the baseline at both edges. The first and last points sit
        // exactly on those edges, so the fill closes under the curve. areaGrad is defined further
        // down in defs.
        html.append("<polygon fill='url(#areaGrad)' points='${left.toInt()},${bottom} ")
        for ((xi, yi) in segments) {
            html.append(String.format(Locale.US, "%.1f,%.1f ", xi, yi))
        }
        html.append("${right.toInt()},${bottom}'/>")

        // Draw line segments
        var prevSegColor = "#16CCA6"; var segStart = 0
        // Consecutive segments of the same colour are merged into one polyline. When the colour
        // changes, the run so far is flushed and the new run restarts at point i, so adjacent
        // polylines share a vertex.
        for (i in 0 until N-1) {
            val mv1 = points[i].mmol; val mv2 = points[i+1].mmol
            // A segment takes the low colour if either end is below 3.9. Low takes priority over
            // high when a segment crosses from below 3.9 to above 10.
            val col = if(mv1<3.9 || mv2<3.9) "#F14977" else if(mv1>10.0 || mv2>10.0) "#E75946" else "#16CCA6"
            if (col != prevSegColor) {
                html.append("<polyline fill='none' stroke='$prevSegColor' stroke-width='3' stroke-linejoin='round' stroke-linecap='round' points='")
                for (j in segStart..i) { if(j>segStart) html.append(" "); html.append(String.format(Locale.US, "%.1f,%.1f", pxX[j], pxY[j])) }
                html.append("'/>")
                segStart = i; prevSegColor = col
            }
        }
        // Flushes the final run, which always ends at the newest point.
        html.append("<polyline fill='none' stroke='$prevSegColor' stroke-width='3' stroke-linejoin='round' stroke-linecap='round' points='")
        for (i in segStart until N) { if(i>segStart) html.append(" "); html.append(String.format(Locale.US, "%.1f,%.1f", pxX[i], pxY[i])) }
        html.append("'/>")

        // Data points
        for (i in 0 until N) {
            val lo = points[i].mmol < 3.9; val hi = points[i].mmol > 10.0
            val color = if(lo) "#F14977" else if(hi) "#E75946" else "#16CCA6"
            // The oldest and newest readings get larger rings than the points between them.
            val r1 = if (i==0||i==N-1) 6 else 4; val r2 = if(i==0||i==N-1) 3 else 2.5f
            html.append("<circle cx='${pxX[i]}' cy='${pxY[i]}' r='$r1' fill='$color' opacity='0.85'/>")
            html.append("<circle cx='${pxX[i]}' cy='${pxY[i]}' r='$r2' fill='#fff' opacity='0.95'/>")
        }

        // First point label
        if (N > 2) {
            // Labels the oldest reading beside its marker at the left edge. With three or more
            // readings this label is off-screen under the initial pan.
            val lx = firstX + 8f; val ly = firstY - 6f
            html.append("<text x='$lx' y='$ly' fill='#16CCA6' font-size='10' font-weight='bold'>${String.format("%.1f",points[0].mmol)}</text>")
        }

        html.append("</g>")

        // Gradient definition
        html.append("<defs><linearGradient id='areaGrad' x1='0' y1='0' x2='0' y2='1'>")
        // The fill fades from 35% opacity under the curve to near-transparent at the baseline.
        html.append("<stop offset='0%' stop-color='#16CCA6' stop-opacity='0.35'/>")
        html.append("<stop offset='60%' stop-color='#16CCA6' stop-opacity='0.10'/>")
        html.append("<stop offset='100%' stop-color='#16CCA6' stop-opacity='0.02'/>")
        html.append("</linearGradient></defs>")
        html.append("</svg>")

        // Cursor + detail tooltip
        html.append("<div id='cursorLine'></div><div id='detailTp'></div>")

        // Interactive JS
        html.append("<script>")
        // Passes each point to the script in content coordinates, together with its formatted
        // value, time label and raw timestamp.
        html.append("var data=[")
        for (i in 0 until N) {
            if(i>0) html.append(",")
            html.append("{x:${pxX[i]},y:${pxY[i]},v:'${vals[i]}',t:'${labels[i]}',ts:${points[i].timestamp}}")
        }
        html.append("];")
        html.append("var svg=document.getElementById('chart');")
        html.append("var lastIdx=data.length-1;")
        // Content is wider than the viewport; start panned to the most recent end
        val initialPan = svgW - right
        // panX is clamped between -552 (newest end visible) and 0 (oldest end visible).
        html.append("var panX=$initialPan;var minPan=$initialPan;var maxPan=0;")
        html.append("var startX=0;var startPan=0;var panning=false;")
        html.append("function applyPan(){document.getElementById('contentLayer').setAttribute('transform','translate('+panX+',0)');}")
        // Converts a client position to content units by scaling to the 600-wide viewBox and
        // removing the current pan offset.
        html.append("function pos2content(cx,cy){var r=svg.getBoundingClientRect();return{x:(cx-r.left)*(600/r.width)-panX,y:(cy-r.top)*(${svgH}/r.height)};}")
        html.append("function findNearest(sx){var idx=-1,md=999;for(var i=0;i<data.length;i++){var d=Math.abs(data[i].x-sx);if(d<md){md=d;idx=i}}return idx;}")
        // Converts the point's content x back to screen pixels, taking the current pan and the
        // rendered SVG width into account.
        html.append("function showCursor(idx){var cl=document.getElementById('cursorLine');if(idx<0||!data[idx]){cl.style.display='none';return}var r=svg.getBoundingClientRect(),sv=r.width/600;cl.style.display='block';cl.style.left=((data[idx].x+panX)*sv)+'px';cl.style.height='${bottom.toInt()}px';}")
        // Places the tooltip 60px left of the point, clamped to between 8px and width-180px.
        // Re-setting the class restarts the fade-in.
        html.append("function showDetail(idx){var tp=document.getElementById('detailTp');if(idx<0||!data[idx]){tp.style.display='none';return}var d=data[idx];var r=svg.getBoundingClientRect(),sv=r.width/600;tp.style.display='block';tp.className='anim';var lx=Math.max(8,Math.min(r.width-180,(d.x+panX)*sv-60));tp.style.left=lx+'px';tp.style.top='16px';tp.innerHTML=d.v+' mmol/L &nbsp; '+d.t;}")
        // Touches within 8 units inside the plot edges select the nearest reading. Touches beyond
        // the right or left margin select the newest or oldest reading.
        html.append("function handleTouch(cx,cy){var sc=pos2content(cx,cy);var idx=findNearest(sc.x);if(idx>=0&&sc.x>${left + 8}&&sc.x<${right.toInt() - 8}){showCursor(idx);showDetail(idx)}else if(sc.x>=${right.toInt() - 8}&&data.length>0){showCursor(lastIdx);showDetail(lastIdx)}else if(sc.x<=${left + 8}&&data.length>0){showCursor(0);showDetail(0)}else{showCursor(-1);showDetail(-1)}}")
        html.append("svg.addEventListener('touchstart',function(e){var t=e.touches[0];startX=t.clientX;startPan=panX;panning=false;handleTouch(t.clientX,t.clientY);},{passive:true});")
        // Once horizontal movement exceeds 8px, the gesture becomes a pan for its remainder and
        // hides the cursor. Before that, moving the finger re-selects the nearest point.
        html.append("svg.addEventListener('touchmove',function(e){var t=e.touches[0];var dx=t.clientX-startX;if(Math.abs(dx)>8){panning=true;}if(panning){panX=Math.max(minPan,Math.min(maxPan,startPan+dx));applyPan();showCursor(-1);showDetail(-1);}else{handleTouch(t.clientX,t.clientY);}},{passive:true});")
        // Snaps the pan to a multiple of 10 and clamps it again after rounding.
        html.append("svg.addEventListener('touchend',function(e){if(panning){panX=Math.round(panX/10)*10;panX=Math.max(minPan,Math.min(maxPan,panX));applyPan();}panning=false;},{passive:true});")
        html.append("svg.addEventListener('click',function(e){handleTouch(e.clientX,e.clientY)});")
        // The content layer has no transform until this applyPan call, which moves it to the
        // newest end and highlights the latest reading.
        html.append("window.addEventListener('load',function(){if(data.length>0){showCursor(lastIdx);showDetail(lastIdx);applyPan();}});")
        html.append("</script></body></html>")

        return html.toString()
    } catch (_: Exception) {
        // Any exception while building the markup yields a red error placeholder instead of a
        // partial chart.
        return "<html><body style='margin:0;background:#fff;display:flex;align-items:center;justify-content:center;height:100%'>" +
            "<div style='font:14px sans-serif;color:#F44336'>渲染失败</div></body></html>"
    }
}

/** One chart point: epoch milliseconds and mmol/L. */
internal data class ChartEntry(val timestamp: Long, val mmol: Double)

/**
 * Renders the glucose chart for the given points inside an AndroidView-hosted WebView. The HTML is
 * rebuilt only when the points, direction or hours change, and it is reloaded only when the new
 * string differs from the one stored in the view's tag, so recompositions don't reset the pan or
 * cursor. The direction is mapped through directionArrow before it is passed to buildChartHtml.
 * The WebView is destroyed when the view is released.
 */
@Composable
fun GlucoseChartView(
    points: List<BackendApiClient.GlucosePointV1>,
    latestDirection: String = "",
    hours: Int = 24,
    height: Dp = 190.dp,
    modifier: Modifier = Modifier,
) {
    /**
     * Reverses the input so entries are newest first, as buildChartHtml expects. Timestamps that
     * fail to parse become 0.
     */
    val entries = remember(points) {
        points.asReversed().map { p -> ChartEntry(tsMillis(p.ts), p.sgv) }
    }
    val html = remember(entries, latestDirection, hours) { buildChartHtml(entries, directionArrow(latestDirection), hours) }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript must be on for the embedded pan and tooltip script to run.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                setBackgroundColor(0xFFFFFFFF.toInt())
            }
        },
        modifier = modifier.height(height),
        update = { wv -> if (wv.tag != html) { wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null); wv.tag = html } },
        onRelease = { wv -> wv.destroy() },
    )
}

/**
 * Case-insensitive, and accepts both the underscored and the compact spellings. NOT_AVAILABLE,
 * NONE and empty give an empty string. Any other value is returned unchanged in its original case.
 */
internal fun directionArrow(d: String): String = when (d.uppercase()) {
    "DOUBLE_UP", "DOUBLEUP" -> "↑↑"; "SINGLE_UP", "SINGLEUP" -> "↑"; "FORTY_FIVE_UP", "FORTYFIVEUP" -> "↗"
    "FLAT" -> "→"; "FORTY_FIVE_DOWN", "FORTYFIVEDOWN" -> "↘"; "SINGLE_DOWN", "SINGLEDOWN" -> "↓"
    "DOUBLE_DOWN", "DOUBLEDOWN" -> "↓↓"; "NOT_AVAILABLE" -> ""; "NONE" -> ""; "" -> ""; else -> d
}
