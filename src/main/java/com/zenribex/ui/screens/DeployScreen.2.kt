package com.zenribex.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenribex.BuildConfig
import com.zenribex.TokenManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ---------------------------------------------------------------------------
//  Data model
// ---------------------------------------------------------------------------

private data class ActivationStatus(
    val activated: Boolean = false,
)

// ---------------------------------------------------------------------------
//  HTTP helpers
// ---------------------------------------------------------------------------

private val BASAL_REGEX = Regex("^\\d{2}:\\d{2}=\\d+(\\.\\d+)?(,\\d{2}:\\d{2}=\\d+(\\.\\d+)?)*$")

/**
 * Every endpoint path below is appended to this base, so the paths carry their own leading slash.
 */
private fun apiBase(): String = "https://api.example"

/**
 * Any method other than GET, POST or PUT leaves the builder on its default, which in OkHttp is
 * GET. POST and PUT with a null body send the literal "{}" as JSON.
 */
private fun authRequest(
    token: String,
    url: String,
    method: String = "GET",
    bodyJson: JSONObject? = null,
): Request {
    val req = Request.Builder()
        .url(url)
        .addHeader("Authorization", "Bearer $token")
    when (method) {
        "GET" -> req.get()
        "POST" -> req.post((bodyJson?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        "PUT" -> req.put((bodyJson?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
    }
    return req.build()
}

/**
 * One client is shared by all calls on this screen and is built on first use. Each request fails
 * after 10 s of connecting or 10 s of waiting to read.
 */
private val deployClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}

/**
 * Returns (data, null) on success or (null, message) on failure, never both non-null. An empty or
 * non-JSON body makes the JSONObject constructor throw, and that is reported as a network error.
 */
private fun fetchBaseline(token: String): Pair<JSONObject?, String?> {
    return try {
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/baseline")
        ).execute()
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            if (json.optString("status") == "ok" && json.has("data")) {
                Pair(json.getJSONObject("data"), null)
            } else {
                // The server's own message is preferred, and the fixed text is used only when the
                // response has none.
                Pair(null, json.optString("message", "加载基线失败"))
            }
        }
    } catch (e: Exception) {
        Pair(null, "网络错误：${e.message}")
    }
}

/**
 * Returns (true, null) only when the server answers status "ok". Any other answer or an exception
 * gives false with a message.
 */
private fun saveBaseline(token: String, isf: Double, ic: Double, basal: String): Pair<Boolean, String?> {
    return try {
        val body = JSONObject().apply {
            put("isf", isf)
            put("ic", ic)
            put("basal_schedule", basal)
        }
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/baseline", "PUT", body)
        ).execute()
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            if (json.optString("status") == "ok") Pair(true, null)
            else Pair(false, json.optString("message", "保存失败"))
        }
    } catch (e: Exception) {
        Pair(false, "网络错误：${e.message}")
    }
}

private fun activateToken(token: String, tokenName: String): Pair<Boolean, String?> {
    return try {
        val body = JSONObject().put("token_name", tokenName)
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/token/activate", "POST", body)
        ).execute()
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            if (json.optString("status") == "ok") Pair(true, null)
            else Pair(false, json.optString("message", "激活失败"))
        }
    } catch (e: Exception) {
        Pair(false, "网络错误：${e.message}")
    }
}

/**
 * Success needs status "ok" and a data object holding deployment_id. Status "ok" without that id
 * still counts as a failure.
 */
private fun startDeploy(token: String): Pair<Boolean, String?> {
    return try {
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/ai-deployments/")
        ).execute()
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            // The backend wraps data in {status, data}
            val dataObj = json.optJSONObject("data")
            if (json.optString("status") == "ok" && dataObj != null && dataObj.has("deployment_id")) {
                Pair(true, null)
            } else {
                Pair(false, json.optString("message", "部署启动失败"))
            }
        }
    } catch (e: Exception) {
        Pair(false, "网络错误：${e.message}")
    }
}

/**
 * Any exception, including an empty or malformed body, is reported as "running" rather than
 * failing. A transient error therefore keeps the poll timer going instead of ending the
 * deployment.
 */
private fun pollDeploy(token: String): Triple<String, String, String> {
    // Returns (status, log, output_dir)
    return try {
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/ai-deployments/poll")
        ).execute()
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            // Accepts the fields either wrapped in "data" or at the top level of the response.
            val data = json.optJSONObject("data") ?: json
            Triple(
                data.optString("status", "running"),
                data.optString("log", ""),
                data.optString("output_dir", ""),
            )
        }
    } catch (_: Exception) {
        Triple("running", "", "")
    }
}

// ---------------------------------------------------------------------------
//  DeployScreen
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeployScreen(manager: TokenManager) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // --- Activation state ---
    var activationStatus by remember { mutableStateOf<ActivationStatus?>(null) }
    var activationCode by remember { mutableStateOf("") }

    // --- Baseline fields ---
    var isfInput by remember { mutableStateOf("") }
    var icInput  by remember { mutableStateOf("") }
    var basalSegments by remember { mutableStateOf(listOf<BasalSegment>()) }

    // --- UI state ---
    var loadingBaseline by remember { mutableStateOf(false) }
    var savingBaseline  by remember { mutableStateOf(false) }
    var activatingCode  by remember { mutableStateOf(false) }
    var message   by remember { mutableStateOf("") }
    var messageOk by remember { mutableStateOf(false) }

    // --- Deploy state ---
    var deployStatus  by remember { mutableStateOf("idle") }   // idle / running / active / failed
    var deployLog     by remember { mutableStateOf("") }
    var deploying     by remember { mutableStateOf(false) }
    var hasDeployment by remember { mutableStateOf(false) }

    // --- Poll deployment status ---
    fun pollNow() {
        // With no token, nothing is polled and the current state is left as it is.
        val token = manager.token ?: return
        scope.launch {
            val (status, log, _) = withContext(Dispatchers.IO) { pollDeploy(token) }
            deployStatus = status
            deployLog = log
            // A manual poll that sees "active" or "failed" clears deploying. That changes the
            // timer effect's keys, so the timer stops on its next run.
            deploying = status == "running"
        }
    }

    // Only "bolus" mode can be blocked. While the status is still loading (null), a bolus user
    // counts as not activated. "manual" and "custom" never do.
    val notActivated = manager.tokenMode == "bolus" && activationStatus?.activated != true

    // --- Refresh ---
    fun refresh() {
        val token = manager.token ?: return
        scope.launch {
            // Activation status
            run {
                try {
                    val resp = deployClient.newCall(
                        authRequest(token, "${apiBase()}/api/v1/user/token/status")
                    ).execute()
                    resp.use { r ->
                        val json = JSONObject(r.body?.string() ?: "")
                        // Same wrapped-or-flat fallback as pollDeploy. A missing "activated" field
                        // reads as false.
                        val data = json.optJSONObject("data") ?: json
                        activationStatus = ActivationStatus(
                            activated = data.optBoolean("activated", false),
                        )
                    }
                } catch (_: Exception) {}
            }
            // Check if user has any deployment
            run {
                try {
                    val resp = deployClient.newCall(
                        authRequest(token, "${apiBase()}/api/v1/user/ai-deployments/")
                    ).execute()
                    resp.use { r ->
                        val json = JSONObject(r.body?.string() ?: "")
                        val data = json.optJSONObject("data") ?: json
                        // hasDeployment is only ever set true here. A later refresh that finds no
                        // deployment does not hide the deploy card again.
                        if (json.optString("status") == "ok" && data.has("deployment_id")) {
                            hasDeployment = true
                            deployLog = data.optString("log", "")
                        }
                    }
                } catch (_: Exception) {}
            }
            // Baseline
            loadingBaseline = true
            // loadingBaseline only switches the refresh button label. It is cleared before the
            // result is checked, so it is also cleared on failure.
            val (data, error) = fetchBaseline(token)
            loadingBaseline = false
            if (data != null) {
                // Zero, negative or missing values show as an empty field rather than "0.0", so
                // saving asks for a real number. For example, isf 1.5 shows "1.5" and isf 0 shows
                // "".
                isfInput = data.optDouble("isf", 0.0).let { if (it > 0) it.toString() else "" }
                icInput  = data.optDouble("ic",  0.0).let { if (it > 0) it.toString() else "" }
                basalSegments = parseBasalSchedule(data.optString("basal_schedule", ""))
                message = "基线已加载"; messageOk = true
            } else { message = "基线加载失败：$error"; messageOk = false }
        }
    }

    // Both effects run on first composition. The second one also runs again whenever the token
    // changes.
    LaunchedEffect(Unit) { refresh() }
    LaunchedEffect(manager.token) { refresh() }

    // --- Save baseline ---
    fun onSave() {
        if (notActivated) { message = "请先获取激活码激活AI模式"; messageOk = false; return }
        val isf = isfInput.trim().toDoubleOrNull()
        if (isf == null || isf <= 0) { message = "ISF必须为大于0的数字（mmol/L/U）"; messageOk = false; return }
        val ic = icInput.trim().toDoubleOrNull()
        if (ic == null || ic <= 0) { message = "IC必须为大于0的数字（g/U）"; messageOk = false; return }
        val basalStr = buildBasalString(basalSegments)
        // Needs at least one "HH:MM=rate" pair, so an empty timeline fails. "00:00=0.7,07:00=0.8"
        // passes. The regex checks only shape, not whether hours or minutes are in range.
        if (!BASAL_REGEX.matches(basalStr)) { message = "基础率格式错误，示例：00:00=0.7,07:00=0.8"; messageOk = false; return }
        // An empty token is treated the same as no token.
        val token = manager.token?.takeIf { it.isNotEmpty() } ?: run { message = "未登录"; messageOk = false; return }

        scope.launch {
            savingBaseline = true
            val (ok, error) = withContext(Dispatchers.IO) { saveBaseline(token, isf, ic, basalStr) }
            savingBaseline = false
            if (ok) { message = "✅ 基线参数已保存"; messageOk = true }
            else { message = "保存失败：$error"; messageOk = false }
        }
    }

    // --- Activate via code ---
    fun onActivate() {
        val code = activationCode.trim()
        // A blank code does nothing, not even a message.
        if (code.isEmpty()) return
        // Custom mode is reported as already active without contacting the server, whatever code
        // was typed.
        if (manager.tokenMode == "custom") { message = "无需激活，您的注射模式已默认激活AI模式"; messageOk = true; return }
        val token = manager.token ?: run { message = "未登录"; messageOk = false; return }

        scope.launch {
            activatingCode = true
            val (ok, error) = withContext(Dispatchers.IO) { activateToken(token, code) }
            activatingCode = false
            if (ok) {
                activationCode = ""
                // Don't update local status yet — wait for poll to confirm
                message = "✅ 激活码已提交，正在等待审核通过…"; messageOk = true
                // Start polling every 2.5 seconds to check if activation was approved
                launch {
                    // This inner coroutine is a child of the outer launch, and return@launch ends
                    // only this polling loop. The loop waits at most 30 × 2.5 s = 75 s before
                    // giving up.
                    var attempts = 0
                    while (attempts < 30) {
                        delay(2500)
                        try {
                            val statusResp = deployClient.newCall(
                                authRequest(token, "${apiBase()}/api/v1/user/token/status")
                            ).execute()
                            statusResp.use { r ->
                                val statusJson = JSONObject(r.body?.string() ?: "")
                                val statusData = statusJson.optJSONObject("data") ?: statusJson
                                // The status is set locally only after the server reports
                                // activated. Failed or unparsable polls still count toward the 30
                                // attempts.
                                if (statusData.optBoolean("activated", false)) {
                                    activationStatus = ActivationStatus(
                                        activated = true,
                                    )
                                    message = "✅ 激活成功！请配置AI参数后开始部署。"; messageOk = true
                                    return@launch
                                }
                            }
                        } catch (_: Exception) {}
                        attempts++
                    }
                    // Reached only when all 30 polls finished without seeing activated.
                    message = "激活码未审核通过，请联系管理员"; messageOk = false
                }
            } else {
                message = "激活失败：${error ?: "未知错误"}"; messageOk = false
            }
        }
    }

    // --- Start deployment ---
    fun onDeploy() {
        if (notActivated) { message = "请先获取激活码激活AI模式"; messageOk = false; return }
        val isf = isfInput.trim().toDoubleOrNull()
        if (isf == null || !(isf > 0)) { message = "请先填写正确的ISF"; messageOk = false; return }
        val ic = icInput.trim().toDoubleOrNull()
        if (ic == null || !(ic > 0)) { message = "请先填写正确的IC"; messageOk = false; return }
        val basalStr = buildBasalString(basalSegments)
        if (!BASAL_REGEX.matches(basalStr)) { message = "基础率格式错误"; messageOk = false; return }

        val token = manager.token?.takeIf { it.isNotEmpty() } ?: run { message = "未登录"; messageOk = false; return }

        // State is set before the request. hasDeployment makes the deploy card show, and deploying
        // with "running" starts the poll timer. If the start fails, deploying is cleared and the
        // status set to "failed", which ends that timer.
        scope.launch {
            deploying = true
            deployStatus = "running"
            hasDeployment = true
            deployLog = ""
            val (ok, error) = withContext(Dispatchers.IO) { startDeploy(token) }
            if (!ok) {
                deploying = false
                deployStatus = "failed"
                message = "部署启动失败：$error"; messageOk = false
            } else {
                // On success deploying stays true, so the poll timer keeps running until the
                // server reports "active" or "failed".
                message = "🚀 部署已启动，正在推送配置…"; messageOk = true
            }
        }
    }

    // --- Poll timer (every 3 seconds while a deployment is in progress) ---
    LaunchedEffect(deploying, deployStatus) {
        // The effect restarts whenever deploying or deployStatus changes. When the status is
        // "active" it polls once more after 3 s and then stops, because that poll gives "active"
        // again and the keys don't change.
        if (deploying || deployStatus == "active" || deployStatus == "running") {
            val token = manager.token ?: return@LaunchedEffect
            while (true) {
                delay(3000)
                // pollDeploy reports errors as "running", so this loop ends only on an explicit
                // "active" or "failed" from the server. Leaving the screen cancels the loop.
                val (status, log, _) = pollDeploy(token)
                deployStatus = status
                deployLog = log
                if (status == "active" || status == "failed") {
                    deploying = false
                    break
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("远程部署") })
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ============================================================
            //  Activation card
            // ============================================================
            val isCustom = manager.tokenMode == "custom"
            // The button opens the activation URL only for non-custom users who are not yet
            // activated. A missing browser or a bad URL is ignored silently.
            StatusCard(
                title = "AI模式激活",
                titleError = notActivated,
                statusText = when {
                    isCustom -> "已激活（自定义注射模式默认开启自动编辑米欧集成推注功能）"
                    activationStatus?.activated == true -> "已激活"
                    activationStatus != null -> "未激活"
                    else -> "加载中…"
                },
                buttonText = if (isCustom) "已激活" else "获取激活码",
                onClick = {
                    if (!isCustom && activationStatus?.activated != true)
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                            if (isCustom) BuildConfig.URL_CUSTOM_ACTIVATION else BuildConfig.URL_ACTIVATION_CODE,
                        ))) } catch (_: Exception) {}
                },
                buttonEnabled = !isCustom && activationStatus?.activated != true,
                buttonContainerColor = if (isCustom) Color(0xFF2196F3) else MaterialTheme.colorScheme.primary,
            )

            // Activation code input only for manual mode users
            if (manager.tokenMode == "manual") StatusCard(
                title = "激活码",
                actionSlot = {
                    OutlinedTextField(
                        value = activationCode,
                        onValueChange = { activationCode = it },
                        placeholder = { Text("输入激活码", style = MaterialTheme.typography.bodyMedium) },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth(),
                        trailingIcon = {
                            Button(
                                onClick = ::onActivate,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                                modifier = Modifier.padding(end = 2.dp),
                            ) {
                                Text("激活", style = MaterialTheme.typography.labelSmall)
                            }
                        },
                    )
                },
            )

            // ============================================================
            //  Baseline card — fixed as the starting point
            // ============================================================
            StatusCard(
                title = "基线参数（可编辑）",
                onClick = ::refresh,
                buttonText = if (loadingBaseline) "加载中…" else "刷新",
                buttonMinHeight = 32.dp,
                actionSlot = {
                    ResponsiveFormRow {
                        FormLabel("ISF（mmol/L/U） ")
                        OutlinedTextField(
                            value = isfInput,
                            onValueChange = { isfInput = it },
                            placeholder = { Text("例如 1.5") },
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        FormLabel("IC（g/U） ")
                        OutlinedTextField(
                            value = icInput,
                            onValueChange = { icInput = it },
                            placeholder = { Text("例如 10") },
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    BasalTimelineEditor(
                        segments = basalSegments,
                        onChange = { basalSegments = it },
                    )
                },
            )

            // Save shortcut
            Button(
                onClick = ::onSave,
                enabled = !savingBaseline && !notActivated,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) {
                if (savingBaseline) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(if (savingBaseline) "保存中…" else "保存基线参数", style = MaterialTheme.typography.labelSmall)
            }

            // ============================================================
            //  Deploy card — only shown once a deployment exists
            // ============================================================
            if (hasDeployment) {
                // The title shows as an error for "failed", "error" and "idle". Any other unknown
                // status is shown as raw text in the default colour.
                StatusCard(
                    title = "部署",
                    titleError = deployStatus in listOf("failed", "error", "idle"),
                    statusText = when (deployStatus) {
                        "active"  -> "AI已激活引擎\n正在获取血糖\n正在获取历史数据"
                        "running" -> "静默编译中，请勿关闭…"
                        "failed"  -> "部署失败"
                        "idle"    -> "空闲"
                        else      -> deployStatus
                    },
                    titleColor = when (deployStatus) {
                        "active"  -> Color(0xFF4CAF50)
                        "running" -> MaterialTheme.colorScheme.primary
                        "failed", "error", "idle" -> MaterialTheme.colorScheme.error
                        else -> null
                    },
                    statusColor = when (deployStatus) {
                        "active" -> Color(0xFF4CAF50)
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )

                // Poll button — lets user manually check deployment status
                if (deployStatus == "running") {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        LoadingIndicator(
                            state = "loading",
                            message = "正在推送配置…",
                        )
                        Button(
                            onClick = ::pollNow,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.secondary,
                            ),
                        ) {
                            Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("刷新部署状态")
                        }
                    }
                } else if (deployStatus == "active") {
                    // Redeploying runs the same checks as a first deployment, including a valid
                    // baseline and, in bolus mode, activation.
                    Button(
                        onClick = {
                            // Start a fresh deployment
                            onDeploy()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2196F3),
                        ),
                    ) {
                        Icon(Icons.Default.CloudUpload, null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("重新部署")
                    }
                } else {
                    // Enabled only once the server has confirmed activation, so it stays disabled
                    // while the status is still loading.
                    Button(
                        onClick = ::onDeploy,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !deploying && activationStatus?.activated == true,
                    ) {
                        Icon(Icons.Default.CloudUpload, null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("开始部署")
                    }
                }

                // Deploy log
                if (deployLog.isNotEmpty()) {
                    StatusCard(title = "部署日志", statusText = deployLog)
                }
            }

            // Message
            if (message.isNotEmpty()) {
                Text(
                    message,
                    color = if (messageOk) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
