package com.zenribex.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenribex.BackendApiClient
import com.zenribex.ModeManager
import com.zenribex.NightscoutClient
import com.zenribex.TokenManager
import com.zenribex.ui.boundUidFetch
import com.zenribex.ui.components.tsMillis
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.pageBg
import com.zenribex.ui.theme.primary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** A quick command: its action, button label and how many values it asks for (0, 1 or 2). */
data class ActionButton(val action: String, val label: String, val inputs: Int)

private val ACTION_BUTTONS = listOf(
    ActionButton("temp_target", "临时目标", 2),
    ActionButton("temp_basal", "临时基础率", 2),
    ActionButton("carbs", "碳水", 1),
    ActionButton("cancel_target", "取消目标", 0),
    ActionButton("loop", "闭环开关", 1),
)

private val TS_FORMAT get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/**
 * The command text for a button and the values typed, in the forms CommandParser reads; null when
 * a value is missing, malformed or out of range.
 */
internal fun homeScreenBuildCommand(inputText: MutableState<String>, minutesText: MutableState<String>, btn: ActionButton): String? {
    val v = inputText.value.trim()
    val minutes = minutesText.value.trim().toIntOrNull()
    return when (btn.action) {
        "temp_target" -> v.toDoubleOrNull()?.takeIf { it in 4.0..15.0 }
            ?.let { t -> minutes?.takeIf { it in 10..480 }?.let { "V6_TEMP_TARGET $v $it" } }
        "temp_basal" -> v.toIntOrNull()?.takeIf { it in 0..200 }
            ?.let { pct -> minutes?.takeIf { it in 15..480 }?.let { "V6_TEMP_BASAL $pct $it" } }
        "carbs" -> v.toIntOrNull()?.takeIf { it in 1..200 }?.let { "CARBS $it" }
        "cancel_target" -> "V6_CANCEL TEMP_TARGET"
        "loop" -> when (v) { "on" -> "LOOP START"; "off" -> "LOOP STOP"; else -> null }
        else -> null
    }
}

/**
 * Sends the commands one after another to the bound user, off the main thread. The first failure
 * stops the run and hands that command to onResult, so a retry re-sends it.
 */
internal fun homeScreenSendSportCommands(
    sportSending: MutableState<Boolean>,
    context: Context,
    boundUserId: MutableState<String?>,
    cmds: List<String>,
    onResult: (Boolean, String?) -> Unit,
) {
    sportSending.value = true
    val uid = boundUserId.value
    Thread {
        val failed = cmds.firstOrNull { BackendApiClient().sendCommand(uid, it).isFailure }
        Handler(Looper.getMainLooper()).post {
            sportSending.value = false
            onResult(failed == null, failed)
        }
    }.start()
}

/** Keeps the sport state across restarts. */
internal fun homeScreenSaveSportState(context: Context, sportActive: MutableState<Boolean>, sportEndTs: MutableLongState, active: Boolean, endTs: Long) {
    context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("sport_active", active).putLong("sport_end_ts", endTs).apply()
    sportActive.value = active
    sportEndTs.longValue = endTs
}

/**
 * One realtime fetch: from the backend in AI mode, from the guest Nightscout in guest mode. Always
 * 24 hours, the largest chip, so the chart can pan back past the hours it shows.
 */
internal suspend fun homeScreenFetchRealtime(context: Context, hours: Int = 24): RealtimeFetchResult {
    if (ModeManager.isGuest(context)) {
        val entries = NightscoutClient().getRecentEntries(ModeManager.getGuestNsUrl(context), ModeManager.getGuestNsSecret(context), hours * 12 + 1)
        val latest = entries.firstOrNull() ?: return RealtimeFetchResult("--", "", emptyList(), "", emptyList())
        val points = entries.filter { it.timestamp >= latest.timestamp - hours * 3_600_000L }.reversed()
            .map { BackendApiClient.GlucosePointV1(TS_FORMAT.format(Date(it.timestamp)), it.mmol) }
        return RealtimeFetchResult("%.1f".format(latest.mmol), latest.direction, points, TS_FORMAT.format(Date(latest.timestamp)), emptyList())
    }
    val tm = TokenManager.getInstance(context)
    val token = tm.token ?: return RealtimeFetchResult("--", "", emptyList(), "", emptyList())
    val api = BackendApiClient()
    val uid = boundUidFetch(api, tm, token).ifEmpty { tm.uid ?: "" }
    val (points, trend) = api.fetchGlucoseV1(tm.apiUrl, token, uid, hours).getOrDefault(Pair(emptyList(), ""))
    @Suppress("UNCHECKED_CAST")
    val logs = (api.getDecisions(uid).getOrNull() ?: emptyList()).take(5).map { d ->
        (d as Map<String, Any?>).let { DecisionLogItem("${it["time"]}", "${it["engine"]}", "${it["action"]}", "${it["status"]}") }
    }
    val latest = points.lastOrNull()
    return RealtimeFetchResult(latest?.let { "%.1f".format(it.sgv) } ?: "--", trend, points, latest?.ts ?: "", logs)
}

/** IOB, COB, basal and battery from the Nightscout the current mode reads. */
internal fun homeScreenFetchNsStatus(context: Context): NsStatus? {
    val prefs = context.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
    val (url, secret) = if (ModeManager.isGuest(context)) ModeManager.getGuestNsUrl(context) to ModeManager.getGuestNsSecret(context)
    else {
        val tm = TokenManager.getInstance(context)
        val stored = prefs.getString("ns_url", "") ?: ""
        (stored.ifEmpty { BackendApiClient().fetchNsUrlV1(tm.apiUrl, tm.token).getOrDefault("") }) to (prefs.getString("ns_secret", "") ?: "")
    }
    if (url.isEmpty()) return null
    val ns = NightscoutClient()
    val device = ns.getDeviceStatus(url, secret)
    val treatments = ns.getTreatments(url, secret, 50)
    val now = System.currentTimeMillis()
    // Carbs of the last 3 hours, absorbed evenly over that time.
    val cob = treatments.filter { it.eventType == "carbs" && now - it.timestamp < 3 * 3_600_000L }
        .sumOf { it.value * (1 - (now - it.timestamp) / (3 * 3_600_000.0)) }
    val basal = treatments.filter { it.eventType == "temp_basal" }.maxByOrNull { it.timestamp }
    return NsStatus(
        iob = device?.iob?.let { "%.2f U".format(it) } ?: "--",
        cob = "%.0f g".format(cob),
        basal = basal?.let { "%.2f U/h".format(it.value) } ?: "--",
        battery = (device?.battery ?: device?.uploaderBattery)?.let { "%.0f%%".format(it) } ?: "--",
        ts = device?.timestamp ?: 0L,
    )
}

/** Screen y of a glucose value: 2..12 mmol/L over the canvas height. */
internal fun CacheDrawScope.trendYOf(v: Number): Float =
    (size.height - size.height * ((v.toFloat() - 2f) / 10f)).coerceIn(0f, size.height)

/**
 * The Home tab: the latest reading and the trend chart, Nightscout status, recent decisions, the
 * quick commands and sport mode.
 */
@Composable
fun HomeScreen() {
    val context = LocalContext.current
    val hours = remember { mutableStateOf(3) }
    val realtime = remember { mutableStateOf<RealtimeFetchResult?>(null) }
    val nsStatus = remember { mutableStateOf<NsStatus?>(null) }
    val boundUserId = remember { mutableStateOf<String?>(null) }
    val inputBtn = remember { mutableStateOf<ActionButton?>(null) }
    val inputText = remember { mutableStateOf("") }
    val minutesText = remember { mutableStateOf("") }
    val sendConfirm = remember { mutableStateOf<Pair<ActionButton, String>?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sportPrefs = remember { context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE) }
    val sportEndTs = remember { mutableLongStateOf(sportPrefs.getLong("sport_end_ts", 0L)) }
    val sportActive = remember { mutableStateOf(sportPrefs.getBoolean("sport_active", false) && sportEndTs.longValue > System.currentTimeMillis()) }
    val sportConfirmStart = remember { mutableStateOf(false) }
    val sportConfirmStop = remember { mutableStateOf(false) }
    val sportRetryCmd = remember { mutableStateOf<String?>(null) }
    val sportSending = remember { mutableStateOf(false) }

    LaunchedEffect(hours.value) {
        val tm = TokenManager.getInstance(context)
        boundUserId.value = tm.token?.let { token ->
            withContext(Dispatchers.IO) { boundUidFetch(BackendApiClient(), tm, token) }.ifEmpty { tm.uid }
        }
        realtime.value = withContext(Dispatchers.IO) { homeScreenFetchRealtime(context) }
        nsStatus.value = withContext(Dispatchers.IO) { homeScreenFetchNsStatus(context) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        val r = realtime.value
        TitledCard("实时血糖") {
            Text("${r?.bgText ?: "--"} mmol/L ${r?.trend ?: ""}", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = primary)
            Text("更新: ${r?.lastUpdate ?: "--"}", fontSize = 12.sp, color = GrayScale.g500)
        }
        GlucoseTrendCard(r?.glucosePoints ?: emptyList(), hours.value) { hours.value = it }
        nsStatus.value?.let { s ->
            TitledCard("Nightscout") {
                Text("IOB ${s.iob} · COB ${s.cob} · 基础率 ${s.basal} · 电量 ${s.battery}", fontSize = 13.sp, color = GrayScale.g700)
            }
        }
        if (!r?.decisionLogs.isNullOrEmpty()) TitledCard("最近决策") {
            r?.decisionLogs?.forEach { Text("${it.time} ${it.engine} ${it.action} · ${it.status}", fontSize = 12.sp, color = GrayScale.g700) }
        }
        TitledCard("快捷命令") {
            ACTION_BUTTONS.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { btn ->
                        OutlinedButton(onClick = {
                            inputText.value = ""; minutesText.value = ""
                            val cmd = if (btn.inputs == 0) homeScreenBuildCommand(inputText, minutesText, btn) else null
                            if (cmd != null) sendConfirm.value = btn to cmd else inputBtn.value = btn
                        }) { Text(btn.label, fontSize = 12.sp) }
                    }
                }
            }
        }
        TitledCard("运动模式") {
            if (sportActive.value) {
                Text("运动中，至 ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sportEndTs.longValue))}", color = primary)
                Button(onClick = { sportConfirmStop.value = true }, enabled = !sportSending.value) { Text("结束运动") }
            } else {
                Button(onClick = { sportConfirmStart.value = true }, enabled = !sportSending.value) { Text("开始运动") }
            }
        }
    }

    inputBtn.value?.let { btn ->
        AlertDialog(
            onDismissRequest = ClearInputButton(inputBtn),
            title = { Text(btn.label) },
            text = {
                Column {
                    if (btn.action == "loop") Row {
                        TextButton(onClick = SetInputTextOn(inputText)) { Text("开启") }
                        TextButton(onClick = SetInputTextOff(inputText)) { Text("关闭") }
                        Text(inputText.value)
                    } else OutlinedTextField(inputText.value, UpdateInputText(inputText), label = { ActionButtonLabel(btn)() }, singleLine = true)
                    if (btn.inputs == 2) OutlinedTextField(minutesText.value, UpdateMinutesText(minutesText), label = { Text("分钟") }, singleLine = true)
                }
            },
            confirmButton = { TextButton(onClick = InputConfirmClick(btn, context, inputText, minutesText, inputBtn, sendConfirm)) { Text("下一步") } },
            dismissButton = { TextButton(onClick = ClearInputButton(inputBtn)) { Text("取消") } }
        )
    }
    sendConfirm.value?.let { (_, cmd) ->
        AlertDialog(
            onDismissRequest = ClearSendConfirm(sendConfirm),
            title = { Text("确认发送") },
            text = { Text(parseCommandCn(cmd).let { (label, detail) -> "$label $detail".trim() }) },
            confirmButton = {
                Button(onClick = SendCommandAction(sending, boundUserId, cmd, context, sendConfirm), enabled = !sending.value) {
                    with(SendButtonLabel(sending)) { invoke() }
                }
            },
            dismissButton = { TextButton(onClick = ClearSendConfirm(sendConfirm)) { Text("取消") } }
        )
    }
    if (sportConfirmStart.value) AlertDialog(
        onDismissRequest = SportStartDismiss(sportConfirmStart),
        title = { Text("开启运动模式") },
        text = { Text("临时目标 8.0 mmol/L 与暂停基础率，持续2小时") },
        confirmButton = {
            Button(onClick = SportStartClick(sportConfirmStart, context, sportActive, sportEndTs, sportRetryCmd, sportSending, boundUserId),
                content = SportStartLabel(sportSending).content)
        },
        dismissButton = { TextButton(onClick = SportStartDismiss(sportConfirmStart)) { Text("取消") } }
    )
    if (sportConfirmStop.value) AlertDialog(
        onDismissRequest = SportStopDismiss(sportConfirmStop),
        title = { Text("结束运动模式") },
        text = { Text("取消临时目标与临时基础率") },
        confirmButton = {
            Button(onClick = SportStopClick(sportConfirmStop, context, sportActive, sportEndTs, sportRetryCmd, sportSending, boundUserId),
                content = SportStopLabel(sportSending).content)
        },
        dismissButton = { TextButton(onClick = SportStopDismiss(sportConfirmStop)) { Text("取消") } }
    )
    sportRetryCmd.value?.let { cmd ->
        AlertDialog(
            onDismissRequest = RetryDismiss(sportRetryCmd),
            title = { Text("发送失败") },
            text = { Text(cmd) },
            confirmButton = {
                Button(onClick = RetryClick(cmd, sportRetryCmd, context, sportSending, boundUserId), content = RetryLabel(sportSending).content)
            },
            dismissButton = { TextButton(onClick = RetryDismiss(sportRetryCmd)) { Text("放弃") } }
        )
    }
}


/**
 * The trend chart: hour chips, then a canvas that shows the chosen hours, newest at the right edge;
 * dragging right pans back in time and a tap selects the nearest point.
 */
@Composable
private fun GlucoseTrendCard(
    points: List<BackendApiClient.GlucosePointV1>,
    hours: Int,
    onHoursChange: (Int) -> Unit = GlucoseTrendCardNoOpHours,
) {
    val measurer = rememberTextMeasurer()
    TitledCard("血糖趋势") {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(3, 6, 12, 24).forEach { h ->
                FilterChip(selected = h == hours, onClick = GlucoseTrendCardHoursClick(onHoursChange, h), label = { Text("${h}h") })
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val width = constraints.maxWidth.toFloat()
            val times = remember(points) { points.map { tsMillis(it.ts) } }
            val newest = times.maxOrNull() ?: 0L
            val pxPerMs = width / (hours * 3_600_000f)
            val xs = remember(points, hours, width) { FloatArray(points.size) { width - (newest - times[it]) * pxPerMs } }
            val maxPan = (-(xs.minOrNull() ?: 0f)).coerceAtLeast(0f)
            val offsetX = remember(points, hours) { mutableFloatStateOf(0f) }
            val tapIndex = remember(points, hours) { mutableStateOf(-1) }
            val latestSgv = points.lastOrNull()?.sgv?.toFloat()
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clipToBounds()
                    .pointerInput(xs, maxPan) { coroutineScope { handleTrendPointer(this@pointerInput, xs, offsetX, tapIndex, maxPan) } }
                    .drawWithCache {
                        val line = Path()
                        val fill = Path()
                        xs.forEachIndexed { i, x ->
                            val y = trendYOf(points[i].sgv)
                            if (i == 0) { line.moveTo(x, y); fill.moveTo(x, size.height); fill.lineTo(x, y) }
                            else { line.lineTo(x, y); fill.lineTo(x, y) }
                        }
                        if (xs.isNotEmpty()) { fill.lineTo(xs.last(), size.height); fill.close() }
                        val hourMs = 3_600_000L
                        val ticks = if (points.isEmpty()) emptyList() else
                            ((times.min() / hourMs + 1)..(newest / hourMs)).map { hour ->
                                val label = SimpleDateFormat("HH:00", Locale.getDefault()).format(Date(hour * hourMs))
                                Tick(width - (newest - hour * hourMs) * pxPerMs, label == "00:00" || label == "12:00", label)
                            }
                        val small = TextStyle(fontSize = 9.sp, color = GrayScale.G500)
                        val tickLayouts = ticks.map { it to measurer.measure(it.label, small) }
                        val nowLayout = measurer.measure("现在", small)
                        val bigLayout = latestSgv?.let {
                            measurer.measure("%.1f".format(it), TextStyle(fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.Bold))
                        }
                        val fillBrush = Brush.verticalGradient(listOf(primary.copy(alpha = 0.25f), Color.Transparent))
                        onDrawBehind(TrendCanvasBehindDraw(bigLayout, offsetX, width, tickLayouts, fill, fillBrush, points.size, xs,
                            nowLayout, line, points, latestSgv, Color(0xFFE5E7EB), tapIndex, this))
                    }
            )
            val ti = tapIndex.value
            if (ti in points.indices) Text("${points[ti].ts.takeLast(8)}  ${"%.1f".format(points[ti].sgv)} mmol/L",
                fontSize = 12.sp, color = GrayScale.g700, modifier = Modifier.padding(top = 184.dp))
        }
    }
}
