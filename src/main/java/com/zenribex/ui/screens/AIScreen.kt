/*
 * Renders the AI tab: tabs over a swipeable three-page pager that shows the decision log, a
 * glucose chart and summary statistics. On first composition, one effect resolves the uid (the
 * bound target, else the user's own). It then loads decisions and the last 24 hours of glucose on
 * the IO dispatcher into two state holders. Each holder is null while loading, then a Result that
 * the pages fold into content or an error card. The statistics page reuses both holders.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenribex.BackendApiClient
import com.zenribex.TokenManager
import com.zenribex.ui.boundUidFetch
import com.zenribex.ui.components.GlucoseChartView
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.pageBg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Titles are listed in page order, so indices 0 to 2 must match the when(page) branches below.
 */
private val AI_TABS = listOf("决策日志", "血糖图表", "统计")

@Composable
internal fun SectionText(text: String, color: Color) {
    Text(text, color = color, fontSize = 12.sp)
}

/** A backend decision as a log row. */
@Suppress("UNCHECKED_CAST")
private fun decisionLogEntry(raw: Any?): DecisionLogEntry {
    // Each raw decision must be a Gson map; missing keys render as empty strings.
    val d = raw as Map<String, Any?>
    val time = "${d["time"] ?: ""}"
    val engine = "${d["engine"] ?: ""}"
    // The engine match ignores case, and any engine other than ai or rules gets the gear icon.
    val icon = when (engine.lowercase()) { "ai" -> "🤖"; "rules" -> "📏"; else -> "⚙️" }
    // Splits an ISO-style time: for "YYYY-MM-DDThh:mm:ss", take(10) gives the date part and
    // drop(11).take(5) gives "hh:mm". A shorter string just yields less.
    return DecisionLogEntry(time.take(10), time.drop(11).take(5), icon, engine, "${d["action"] ?: ""}", "${d["detail"] ?: ""}", "${d["status"] ?: ""}")
}

/**
 * The AI tab: a three-page pager with tabs — the decision log with its engine filter, the glucose
 * chart, and counts from both. A section whose data fails to load shows its error card.
 */
@Composable
fun AIScreen() {
    val context = LocalContext.current
    val selectedTab = remember { mutableIntStateOf(0) }
    val pagerState = rememberPagerState(pageCount = PagerPageCount)
    // null means still loading, and the page then renders its card with no body.
    val decisions = remember { mutableStateOf<Result<List<DecisionLogEntry>>?>(null) }
    val glucose = remember { mutableStateOf<Result<List<BackendApiClient.GlucosePointV1>>?>(null) }

    LaunchedEffect(Unit) {
        val tm = TokenManager.getInstance(context)
        // An absent token becomes an empty string, which call treats as no Authorization header.
        val token = tm.token ?: ""
        withContext(Dispatchers.IO) {
            val api = BackendApiClient()
            val uid = boundUidFetch(api, tm, token).ifEmpty { tm.uid ?: "" }
            decisions.value = api.getDecisions(uid).map { list -> list.map(::decisionLogEntry) }
            // Keeps the points and drops the trend direction.
            glucose.value = api.fetchGlucoseV1(tm.apiUrl, token, uid, 24).map { it.first }
        }
    }
    // A tab click scrolls the pager, and a swipe updates the tab index. Each effect writes a value
    // the other already holds, so the pair settles after one round.
    LaunchedEffect(selectedTab.intValue) { pagerState.scrollToPage(selectedTab.intValue) }
    LaunchedEffect(pagerState.currentPage) { selectedTab.intValue = pagerState.currentPage }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        TabRow(selectedTabIndex = selectedTab.intValue) {
            AI_TABS.forEachIndexed { index, title ->
                Tab(selected = selectedTab.intValue == index, onClick = TabSelectAction(index, selectedTab),
                    text = { TabTitle(index, title, selectedTab).invoke() })
            }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                when (page) {
                    0 -> TitledCard("决策日志") {
                        // fold shows the list on success and the error card with the exception's
                        // message otherwise; a null state shows neither.
                        decisions.value?.fold({ DecisionLogPage(it) }, { PreErrorSectionCard(it.message ?: "未知错误") })
                    }
                    1 -> TitledCard("血糖图表") {
                        glucose.value?.fold({ GlucoseChartView(points = it) }, { PreErrorSectionCard(it.message ?: "未知错误") })
                    }
                    else -> {
                        TitledCard("决策统计") {
                            // Counts decisions per status in first-seen order, one line per
                            // status.
                            decisions.value?.fold({ list ->
                                list.groupingBy { it.status }.eachCount().forEach { (status, n) -> SectionText("$status: $n", GrayScale.G700) }
                            }, { NestedPreErrorSectionCard(it.message ?: "未知错误") })
                        }
                        TitledCard("血糖统计") {
                            glucose.value?.fold({ points ->
                                val inRange = points.count { it.sgv in 3.9..10.0 }
                                // An empty list shows 0% instead of dividing by zero.
                                SectionText("读数 ${points.size} 个，范围内 ${if (points.isEmpty()) 0 else inRange * 100 / points.size}%", GrayScale.G700)
                            }, { NestedPreErrorSectionCard(it.message ?: "未知错误") })
                        }
                    }
                }
            }
        }
    }
}


/** The decision log filtered by the engine chosen in the dropdown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DecisionLogPage(entries: List<DecisionLogEntry>) {
    // The no-filter option comes first, then each engine name once in first-seen order.
    val engineTypes = listOf("全部") + entries.map { it.engineName }.distinct()
    // Kept across recompositions. If the chosen engine disappears from new entries, the filter
    // then matches nothing.
    val selectedEngine = remember { mutableStateOf("全部") }
    val engineExpanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = engineExpanded.value, onExpandedChange = { engineExpanded.value = it }) {
        OutlinedTextField(
            value = selectedEngine.value,
            onValueChange = EngineValueIgnored,
            readOnly = true,
            label = { Text("引擎") },
            trailingIcon = { EngineTrailingIcon(engineExpanded).invoke() },
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = engineExpanded.value, onDismissRequest = EngineCollapse(engineExpanded)) {
            EngineMenuItems(engineTypes, selectedEngine, engineExpanded).invoke(this)
        }
    }
    // The no-filter option passes every entry; any other choice keeps only that engine's entries.
    val shown = entries.filter { selectedEngine.value == "全部" || it.engineName == selectedEngine.value }
    // An empty result shows the placeholder, and the loop below then draws nothing.
    if (shown.isEmpty()) SectionText("暂无决策", GrayScale.G500)
    shown.forEach { e ->
        Card(onClick = DecisionLogNoOp, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(modifier = Modifier.padding(8.dp)) {
                Text("${e.date} ${e.time}  ${e.engineIcon} ${e.engineName}", fontSize = 11.sp, color = GrayScale.G500)
                Text(e.action, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = GrayScale.G900)
                // The detail line appears only when the decision has one.
                if (e.detail.isNotEmpty()) Text(e.detail, fontSize = 12.sp, color = GrayScale.G700)
                Text(e.status, fontSize = 11.sp, color = GrayScale.G500)
            }
        }
    }
}
