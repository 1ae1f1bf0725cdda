/*
 * Turns the backend's list of sent commands into the report tab and the command history page.
 * fetchSentCommands resolves the token and target uid and returns the raw command maps as a
 * Result. reportFetchResult derives today's counts and rates, per-type counts and display rows
 * from those maps; CommandHistoryScreen maps the same maps into HistoryRecord rows grouped by
 * date. Both screens load once on the IO dispatcher, draw nothing below their header while the
 * result is null, and print the failure message in place of content when loading fails. TitledCard
 * is the card layout they share.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenribex.BackendApiClient
import com.zenribex.TokenManager
import com.zenribex.ui.boundUidFetch
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.cardBg
import com.zenribex.ui.theme.pageBg
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How many commands of one kind were sent. */
data class CategoryStat(val category: String, val count: Int)

/** The commands sent to the bound user (else the account itself), as the backend records them. */
@Suppress("UNCHECKED_CAST")
internal suspend fun fetchSentCommands(tokenManager: TokenManager): Result<List<Map<String, Any?>>> {
    /**
     * With no stored token the call fails at once with a readable message, which both screens
     * print in place of their content.
     */
    val token = tokenManager.token ?: return Result.failure(IllegalStateException("未登录，请先到「我的」页登录"))
    val api = BackendApiClient()
    /**
     * The bound monitored user comes first. When boundUidFetch gives an empty string the account's
     * own uid is used, or an empty uid if even that is null.
     */
    val uid = boundUidFetch(api, tokenManager, token).ifEmpty { tokenManager.uid ?: "" }
    /**
     * The cast runs only on success and does not check the elements; a backend failure passes
     * through as the same Result failure.
     */
    return api.fetchCommandsV1(tokenManager.apiUrl, token, uid).map { it as List<Map<String, Any?>> }
}

/**
 * Any status other than the two final ones, including null, counts as still waiting.
 */
private fun statusIcon(status: Any?) = when (status) { "succeeded" -> "✅"; "failed" -> "❌"; else -> "⏳" }

/** Today's counts, the counts per kind of command and every command as a row. */
internal fun reportFetchResult(commands: List<Map<String, Any?>>): ReportFetchResult {
    // One row per command, in backend order, each keeping its raw text; a missing command or
    // created_at becomes an empty string before parsing or formatting.
    val rows = commands.map { c ->
        val raw = "${c["command"] ?: ""}"
        val (type, detail) = parseCommandCn(raw)
        MockDecision(formatHistoryTime("${c["created_at"] ?: ""}"), type, detail, statusIcon(c["status"]), raw)
    }
    // A command counts as today's when created_at starts with today's yyyy-MM-dd text; a missing
    // created_at becomes the text null and never matches.
    val today = commands.filter { "${it["created_at"]}".startsWith(LocalDate.now().toString()) }
    val succeeded = today.count { it["status"] == "succeeded" }
    val failed = today.count { it["status"] == "failed" }
    // Example: four commands today, two succeeded and one failed, give pending 1, pushRate 0.75
    // and arrivalRate 0.5, shown as 75% and 50%. An empty day gives zeros instead of dividing by
    // zero.
    val stats = TodayStats(
        total = today.size,
        succeeded = succeeded,
        failed = failed,
        pending = today.size - succeeded - failed,
        pushRate = if (today.isEmpty()) 0f else (succeeded + failed).toFloat() / today.size,
        arrivalRate = if (today.isEmpty()) 0f else succeeded.toFloat() / today.size,
    )
    // Counted over all rows, not just today's. eachCount keeps first-seen order, and the stable
    // descending sort keeps that order between equal counts.
    val categories = rows.groupingBy { it.cmdType }.eachCount().map { (k, v) -> CategoryStat(k, v) }.sortedByDescending { it.count }
    // lastUpdate is the local clock time of this computation, not of the data.
    return ReportFetchResult(rows, stats, categories, LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
}

/**
 * The Report tab: today's command counts, counts per kind, the commands with a command-type
 * filter, and the ways to the history, the daily report and the pending changes.
 */
@Composable
fun ReportScreen(onShareHistory: () -> Unit, onShareDailyReport: () -> Unit, onNavigateToProposals: () -> Unit) {
    val context = LocalContext.current
    val tokenManager = remember { TokenManager.getInstance(context) }
    val data = remember { mutableStateOf<Result<ReportFetchResult>?>(null) }
    val selectedCmdType = remember { mutableStateOf("全部") }
    val cmdExpanded = remember { mutableStateOf(false) }
    // The Unit key loads once when the screen enters composition, not on recomposition;
    // reportFetchResult runs only on a successful fetch.
    LaunchedEffect(Unit) {
        data.value = withContext(Dispatchers.IO) { fetchSentCommands(tokenManager).map(::reportFetchResult) }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = onShareHistory) { Text("命令历史", fontSize = 12.sp) }
            OutlinedButton(onClick = onShareDailyReport) { Text("每日报告", fontSize = 12.sp) }
            OutlinedButton(onClick = onNavigateToProposals) { Text("待确认变更", fontSize = 12.sp) }
        }
        // Until loading ends, only the three navigation buttons are drawn.
        val result = data.value ?: return@Column
        // On failure the message replaces every card below.
        val r = result.getOrElse { Text(it.message ?: "加载失败", color = GrayScale.G700); return@Column }
        TitledCard("今日统计") {
            // The two lines appear only when todayStats is set. Rates are truncated by toInt, so
            // 0.666 shows as 66%.
            r.todayStats?.let { s ->
                Text("共 ${s.total} 条 · 成功 ${s.succeeded} · 失败 ${s.failed} · 待执行 ${s.pending}", fontSize = 13.sp, color = GrayScale.g900)
                Text("推送率 ${(s.pushRate * 100).toInt()}% · 到达率 ${(s.arrivalRate * 100).toInt()}%", fontSize = 12.sp, color = GrayScale.g500)
            }
        }
        TitledCard("分类统计") {
            r.categoryStats.forEach { Text("${it.category}: ${it.count}", fontSize = 12.sp, color = GrayScale.g700) }
        }
        TitledCard("命令记录") {
            // 全部 leads the choices; the rest are the distinct command types in first-seen order.
            val cmdTypes = listOf("全部") + r.decisions.map { it.cmdType }.distinct()
            ExposedDropdownMenuBox(expanded = cmdExpanded.value, onExpandedChange = { cmdExpanded.value = it }) {
                // The field is read-only and its edits are ignored, so the value changes only
                // through the menu items.
                OutlinedTextField(
                    value = selectedCmdType.value,
                    onValueChange = CommandValueIgnored,
                    readOnly = true,
                    label = { Text("命令类型") },
                    trailingIcon = { CommandTrailingIcon(cmdExpanded).invoke() },
                    modifier = Modifier.menuAnchor().fillMaxWidth()
                )
                ExposedDropdownMenu(expanded = cmdExpanded.value, onDismissRequest = CommandCollapse(cmdExpanded)) {
                    CommandMenuItems(cmdTypes, selectedCmdType, cmdExpanded).invoke(this)
                }
            }
            // 全部 passes every row; trim drops the trailing space left when detail is empty.
            r.decisions.filter { selectedCmdType.value == "全部" || it.cmdType == selectedCmdType.value }.forEach { d ->
                Text("${d.statusIcon} ${d.time}  ${d.cmdType} ${d.detail}".trim(), fontSize = 12.sp, color = GrayScale.g700)
            }
            Text("更新: ${r.lastUpdate}", fontSize = 10.sp, color = GrayScale.g500)
        }
    }
}

/** A titled card, the section block the tabs' screens share. */
@Composable
internal fun TitledCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Every tab card gets full width, 12dp padding and 6dp between the title and each child of
    // content.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardBg)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GrayScale.g900)
            content()
        }
    }
}

/** The user's commands, shown through CommandParser: newest first, grouped by day. */
@Composable
fun CommandHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val tokenManager = remember { TokenManager.getInstance(context) }
    val records = remember { mutableStateOf<Result<List<HistoryRecord>>?>(null) }
    LaunchedEffect(Unit) {
        records.value = withContext(Dispatchers.IO) {
            // Same source as the report tab, mapped row by row inside the IO block.
            fetchSentCommands(tokenManager).map { list ->
                list.map { c ->
                    val raw = "${c["command"] ?: ""}"
                    val (type, detail) = parseCommandCn(raw)
                    // When the raw command parses as profile-set parameters, they are joined as
                    // key value pairs separated by spaces and replace the parsed detail; null
                    // keeps the detail.
                    val params = parseProfileSetParams(raw)?.joinToString(" ") { (k, v) -> "$k $v" }
                    val result = "${c["result"] ?: ""}"
                    // A non-empty result is translated by cnResult; otherwise the status icon is
                    // shown. A missing id becomes the text null. The slot is the first ten
                    // characters of created_at, the date part of a yyyy-MM-dd timestamp, and
                    // groups the rows below.
                    HistoryRecord("${c["id"]}", type, params ?: detail, if (result.isNotEmpty()) cnResult(result) else statusIcon(c["status"]),
                        formatHistoryTime("${c["created_at"] ?: ""}"), "${c["created_at"] ?: ""}".take(10), raw)
                }
            }
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            DailyReportBackButton(onBack)
            Text("命令历史", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = GrayScale.g900, modifier = Modifier.padding(top = 12.dp))
        }
        // Null while loading, failure text on error; in both cases nothing below is drawn.
        val list = records.value?.getOrElse { Text(it.message ?: "加载失败", color = GrayScale.G700); return@Column } ?: return@Column
        if (list.isEmpty()) Text("暂无命令记录", color = GrayScale.g500)
        // groupBy keeps the order in which days first appear, so day headers follow the order of
        // the fetched list.
        list.groupBy { it.slot }.forEach { (day, rows) ->
            Text(day, fontSize = 12.sp, color = GrayScale.g500)
            rows.forEach { h ->
                TitledCard(h.cmdType) {
                    if (h.summary.isNotEmpty()) Text(h.summary, fontSize = 12.sp, color = GrayScale.g700)
                    Text("${h.timeText} · ${h.status}", fontSize = 11.sp, color = GrayScale.g500)
                }
            }
        }
    }
}
