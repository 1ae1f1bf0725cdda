package com.zenribex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenribex.ModeManager
import com.zenribex.TokenManager
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.buttonCapsule
import com.zenribex.ui.theme.cardBg
import com.zenribex.ui.theme.greenOk
import com.zenribex.ui.theme.pageBg
import com.zenribex.ui.theme.primary
import com.zenribex.ui.theme.redDanger
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val BASAL_REGEX = Regex("^\\d{2}:\\d{2}=\\d+(\\.\\d+)?(,\\d{2}:\\d{2}=\\d+(\\.\\d+)?)*$")

private val deployClient by lazy { HttpClient() }

/**
 * Turns "00:00=0.7,07:00=0.8" into two segments, trimming spaces around each time and value. It
 * always returns at least one row. Blank input, or input where no piece splits into exactly two
 * parts, yields the single row 00:00 with an empty value. Pieces like "bad" or "a=b=c" are
 * dropped. Times are neither validated nor sorted.
 */
private fun parseBasal(str: String): List<BasalSegment> {
    if (str.isBlank()) return listOf(BasalSegment("00:00", ""))
    val segments = str.split(",").mapNotNull { pair ->
        val parts = pair.trim().split("=")
        if (parts.size == 2) BasalSegment(parts[0].trim(), parts[1].trim()) else null
    }
    return if (segments.isEmpty()) listOf(BasalSegment("00:00", "")) else segments
}

/**
 * This is the inverse of parseBasal and keeps row order. For example, [(00:00, 0.7), (07:00, 0.8)]
 * becomes "00:00=0.7,07:00=0.8". Empty fields are emitted as they are, so a row with an empty
 * value gives "00:00=".
 */
private fun buildBasalString(segments: List<BasalSegment>): String {
    return segments.joinToString(",") { "${it.time}=${it.value}" }
}

@Composable
fun DeployScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val tokenManager = remember { TokenManager.getInstance(context) }
    val scope = rememberCoroutineScope()

    var isf by remember { mutableStateOf("") }
    var ic by remember { mutableStateOf("") }
    var basal by remember { mutableStateOf("") }
    // This matches what parseBasal returns for blank input, so the editor shows one row before the
    // settings arrive.
    var basalSegments by remember { mutableStateOf(listOf(BasalSegment("00:00", ""))) }
    var targetLow by remember { mutableStateOf("") }
    var targetHigh by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var deploying by remember { mutableStateOf(false) }
    var hasDeploy by remember { mutableStateOf(false) }
    var deployStatus by remember { mutableStateOf("") }
    var deployLog by remember { mutableStateOf("") }

    var message by remember { mutableStateOf("") }
    var messageOk by remember { mutableStateOf(true) }

    // 激活状态
    var actCode by remember { mutableStateOf("") }
    var actResult by remember { mutableStateOf("") }
    var actOk by remember { mutableStateOf(true) }
    var activating by remember { mutableStateOf(false) }

    // NS 配置
    var nsUrl by remember { mutableStateOf("") }
    var nsSecret by remember { mutableStateOf("") }
    var nsResult by remember { mutableStateOf("") }
    var nsOk by remember { mutableStateOf(true) }
    var savingNs by remember { mutableStateOf(false) }
    var pollingId by remember { mutableStateOf("") }
    var activationStatus by remember { mutableStateOf<ActivationStatus?>(null) }
    var actStatusLoading by remember { mutableStateOf(false) }

    // This is read on every recomposition, not remembered, so a mode change shows up the next time
    // the screen redraws.
    val isGuest = ModeManager.isGuest(context)
    // 游客模式一律视为未激活；服务端返回未激活时同样视为未激活
    val notActivated = isGuest || activationStatus?.activated == false

    // ===== 加载数据 =====
    LaunchedEffect(Unit) {
        val token = tokenManager.token
        if (token.isNullOrEmpty()) {
            // Without a token nothing is fetched and only the login hint is shown, and `loading`
            // is cleared so the spinner stops.
            showMsg("未登录，请先到「我的」页登录", false); loading = false; return@LaunchedEffect
        }
        // The loads run one after another, not in parallel. The deploy button stays disabled until
        // `loading` is false, so a deploy cannot start before the existing deploy state is known.
        loading = true
        // 加载激活状态与NS地址
        actStatusLoading = true
        activationStatus = withContext(Dispatchers.IO) { fetchActivationStatus(token) }
        actStatusLoading = false

        val savedNsUrl = withContext(Dispatchers.IO) { fetchNsUrl(token) }
        // A null result keeps the current field value, so it never wipes what is in the box.
        if (savedNsUrl != null) nsUrl = savedNsUrl

        val (settings, error) = withContext(Dispatchers.IO) { fetchSettings(token) }
        if (settings != null) {
            // `optString` with a default turns missing keys into empty strings. The basal text is
            // split into editable rows right away so the rows match the loaded value.
            isf = settings.optString("isf", "")
            ic = settings.optString("ic", "")
            basal = settings.optString("basal", "")
            basalSegments = parseBasal(basal)
        } else if (error != null) showMsg(error, false)

        // 加载部署状态
        val (status, log) = withContext(Dispatchers.IO) { loadDeployState(token) }
        if (status != null) {
            hasDeploy = true
            deployStatus = status
            deployLog = log ?: ""
            // A deploy already running on the server at load time sets `deploying`, which starts
            // the polling effect above and disables the deploy button.
            if (status == "running") deploying = true
        }
        loading = false
    }

    // 部署轮询（后台自动）
    LaunchedEffect(deploying) {
        if (!deploying) return@LaunchedEffect
        // Without a token the loop never starts and `deploying` is left as it was.
        val token = tokenManager.token ?: return@LaunchedEffect
        while (deploying) {
            // The delay comes before the poll, so the first status request goes out 3 s after
            // `deploying` turns true. Polling then repeats every 3 s plus the request time.
            delay(3000)
            val (status, log) = withContext(Dispatchers.IO) { pollDeploy(token) }
            // A null status, meaning the poll failed, changes nothing and the loop keeps going.
            // Any status other than done, failed or timeout, such as running, also keeps it
            // polling.
            if (status != null) {
                deployStatus = status
                // A null log keeps the previous log text on screen instead of blanking it.
                if (log != null) deployLog = log
                hasDeploy = true
                when (status) {
                    "done" -> { deploying = false; showMsg("🎉 部署成功！", true) }
                    "failed", "timeout" -> { deploying = false; showMsg("部署失败：$status", false) }
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = GrayScale.g500
                )
            }
            Text(
                text = "🚀 一键部署",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = GrayScale.g900,
                modifier = Modifier.weight(1f)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 加载中
            if (loading) {
                // The spinner is shown above the cards, not in place of them, so the fields stay
                // editable while data loads.
                Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = primary, strokeWidth = 3.dp)
                }
            }

            // ===== ① 激活卡片 =====
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("激活AI模式", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GrayScale.g900)

                    if (notActivated) {
                        Text(
                            text = if (isGuest) "🔒 游客模式：请先获取激活码激活AI模式" else "⚠️ 尚未激活：请先获取激活码激活AI模式",
                            fontSize = 12.sp, color = redDanger, fontWeight = FontWeight.Bold
                        )
                    }

                    // 激活码
                    Text("激活码", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = actCode,
                            onValueChange = { actCode = it },
                            label = { Text("输入激活码") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                        Button(
                            onClick = {
                                activating = true
                                actResult = ""
                                scope.launch {
                                    val (ok, msg) = withContext(Dispatchers.IO) {
                                        // Polling ID, NS URL and secret are sent trimmed along
                                        // with the code. Untouched fields go as empty strings.
                                        activateCode(context, tokenManager.token, actCode.trim(), pollingId.trim(), nsUrl.trim(), nsSecret.trim())
                                    }
                                    actOk = ok
                                    actResult = msg
                                    // On success the status is fetched again, so `notActivated`,
                                    // and with it the save and deploy buttons, update without
                                    // leaving the screen.
                                    if (ok) {
                                        actStatusLoading = true
                                        // A missing token is sent as an empty string here instead
                                        // of skipping the request.
                                        activationStatus = withContext(Dispatchers.IO) { fetchActivationStatus(tokenManager.token ?: "") }
                                        actStatusLoading = false
                                    }
                                    activating = false
                                }
                            },
                            enabled = !activating,
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = buttonCapsule)
                        ) {
                            if (activating) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text("激活")
                            }
                        }
                    }
                    if (actResult.isNotEmpty()) {
                        // Green or red follows the ok flag from the last activation attempt.
                        Text(actResult, fontSize = 12.sp, color = if (actOk) greenOk else redDanger)
                    }

                    // NS地址 + secret
                    Text("NS地址", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = nsUrl,
                            onValueChange = { nsUrl = it },
                            label = { Text("Nightscout URL") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                        Button(
                            onClick = {
                                val token = tokenManager.token ?: ""
                                savingNs = true
                                nsResult = ""
                                scope.launch {
                                    // URL and secret are trimmed so stray spaces from pasting are
                                    // not saved.
                                    val (ok, msg) = withContext(Dispatchers.IO) { saveNsConfig(token, nsUrl.trim(), nsSecret.trim()) }
                                    nsOk = ok
                                    nsResult = msg
                                    savingNs = false
                                }
                            },
                            enabled = !savingNs,
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = buttonCapsule)
                        ) {
                            if (savingNs) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text("保存")
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    OutlinedTextField(
                        value = nsSecret,
                        onValueChange = { nsSecret = it },
                        label = { Text("API Secret") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (nsResult.isNotEmpty()) {
                        // This uses the same color rule as the activation result, based on the
                        // last save attempt.
                        Text(nsResult, fontSize = 12.sp, color = if (nsOk) greenOk else redDanger)
                    }

                    // 轮询ID（手动输入可选）
                    Text("轮询ID（可选）", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = pollingId,
                        onValueChange = { pollingId = it },
                        label = { Text("轮询ID") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )

                }
            }

            // ===== ② 基线参数卡片 =====
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("基线参数", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GrayScale.g900)

                    OutlinedTextField(
                        value = isf,
                        onValueChange = { isf = it },
                        label = { Text("ISF") },
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(color = GrayScale.g900),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = ic,
                        onValueChange = { ic = it },
                        label = { Text("IC") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )

                    Text("基础率（分段）", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Medium)
                    basalSegments.forEachIndexed { index, segment ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = segment.time,
                                onValueChange = { v ->
                                    basalSegments = basalSegments.toMutableList().also { it[index] = it[index].copy(time = v) }
                                },
                                label = { Text("时间") },
                                placeholder = { Text("00:00") },
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.weight(1f)
                            )
                            Text("=", fontSize = 14.sp, color = GrayScale.g700)
                            OutlinedTextField(
                                value = segment.value,
                                onValueChange = { v ->
                                    basalSegments = basalSegments.toMutableList().also { it[index] = it[index].copy(value = v) }
                                },
                                label = { Text("U/h") },
                                placeholder = { Text("0.0") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.weight(1f)
                            )
                            // The delete button is hidden on the last row, so the segment list is
                            // never empty.
                            if (basalSegments.size > 1) {
                                IconButton(onClick = {
                                    basalSegments = basalSegments.toMutableList().also { it.removeAt(index) }
                                }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "删除", tint = redDanger)
                                }
                            }
                        }
                    }
                    // New rows start with an empty time, unlike the first row's 00:00. If left
                    // unfilled, they are sent as "=".
                    TextButton(onClick = { basalSegments = basalSegments + BasalSegment("", "") }) {
                        Text("+ 添加分段")
                    }
                    Text("格式：00:00=0.7,07:00=0.8", fontSize = 11.sp, color = GrayScale.g500)

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            value = targetLow,
                            onValueChange = { targetLow = it },
                            label = { Text("目标下限") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedTextField(
                            value = targetHigh,
                            onValueChange = { targetHigh = it },
                            label = { Text("目标上限") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                    }

                    Button(
                        onClick = {
                            val token = tokenManager.token
                            if (notActivated || token.isNullOrEmpty()) {
                                showMsg("未登录，请先到「我的」页登录", false)
                            } else {
                                saving = true
                                scope.launch {
                                    val error = withContext(Dispatchers.IO) {
                                        // The basal sent is rebuilt from the rows, not taken from
                                        // the `basal` string loaded at start.
                                        saveSettings(token, isf.trim(), ic.trim(), buildBasalString(basalSegments))
                                    }
                                    // The spinner is cleared before the message is shown, on both
                                    // success and error.
                                    saving = false
                                    if (error == null) showMsg("保存成功", true) else showMsg(error, false)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = !saving && !notActivated,
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) {
                        if (saving) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("保存参数", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // ===== ③ 部署进度卡片 =====
            if (hasDeploy || deploying) {
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBg),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("部署进度", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GrayScale.g900)

                        // Any status string not listed here, including an empty one, shows as
                        // waiting.
                        val statusLabel = when (deployStatus) {
                            "running" -> "⏳ 部署进行中…"
                            "done" -> "✅ 部署完成"
                            "failed" -> "❌ 部署失败"
                            "timeout" -> "⚠️ 部署超时"
                            else -> "📋 等待部署"
                        }
                        // Only done and the two failure states get their own color. Everything
                        // else uses the primary color.
                        val statusColor = when (deployStatus) {
                            "done" -> greenOk
                            "failed", "timeout" -> redDanger
                            else -> primary
                        }
                        Text(statusLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = statusColor)

                        // The indeterminate bar appears only while the status is running.
                        if (deployStatus == "running") {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = primary,
                                trackColor = Color(0xFFD8F0E8)
                            )
                        }

                        // Long logs are cut at 8 lines.
                        if (deployLog.isNotBlank()) {
                            Text(
                                deployLog,
                                fontSize = 11.sp,
                                color = GrayScale.g500,
                                maxLines = 8,
                                style = LocalTextStyle.current.copy(textAlign = TextAlign.Start)
                            )
                        }
                    }
                }
            }

            // 消息
            if (message.isNotEmpty()) {
                Text(
                    message,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 13.sp,
                    color = if (messageOk) greenOk else redDanger,
                    textAlign = TextAlign.Center
                )
            }

            Button(
                onClick = { onDeploy() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !deploying && !loading && !notActivated,
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (deploying) GrayScale.g300 else primary)
            ) {
                if (deploying) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("部署中…", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                } else {
                    Icon(Icons.Filled.RocketLaunch, contentDescription = null, tint = Color.White)
                    Spacer(Modifier.width(8.dp))
                    Text("一键部署", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            }

            Text(
                "部署流程：推送4个配置文件 → 清空旧规则 → 逐条推9条规则 → V6_READ验证\n30分钟内同设备不可重复部署",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 11.sp,
                color = GrayScale.g500,
                textAlign = TextAlign.Center
            )
        }
    }
}
