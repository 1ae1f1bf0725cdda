/*
 * Two Compose screens that collect an activation code, an NS URL and secret, ISF, IC and segmented
 * basal rates, and then start a server-side deployment and follow its progress.
 * DeployScreen(onBack) keeps each field in a state holder, hands those holders to separate change
 * and click handlers, loads activation, NS URL, baseline and deploy status once on entry, and
 * polls every 3 s while deploying is true. DeployScreen(manager) makes its own requests through
 * authRequest, checks ISF, IC and the basal string against BASAL_REGEX before saving or deploying,
 * and polls while a deployment is running or active. Both screens turn basal rows into the
 * comma-separated HH:MM=rate text with buildBasalString and back with parseBasal. Results reach
 * the user through one message text whose colour follows an ok flag.
 */
package com.zenribex.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenribex.BuildConfig
import com.zenribex.ModeManager
import com.zenribex.TokenManager
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.buttonCapsule
import com.zenribex.ui.theme.cardBg
import com.zenribex.ui.theme.greenOk
import com.zenribex.ui.theme.pageBg
import com.zenribex.ui.theme.primary
import com.zenribex.ui.theme.redDanger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject


/**
 * The pattern checks shape only: one or more HH:MM=rate pairs joined by commas, with no spaces,
 * two-digit hours and minutes, and a rate that has digits before any decimal point. For example,
 * "00:00=0.7,07:00=0.8" matches, but "7:00=0.8", "00:00=.5", "00:00=" and an empty string do not.
 * Hour and minute ranges are not checked, so "25:70=1" also matches.
 */
private val BASAL_REGEX = Regex("^\\d{2}:\\d{2}=\\d+(\\.\\d+)?(,\\d{2}:\\d{2}=\\d+(\\.\\d+)?)*$")

/** One basal-rate row: its start time ("HH:MM") and rate (U/h), both as typed. */
data class BasalSegment(val time: String, val value: String)

/**
 * Splits a stored basal string into editable rows. Each comma-separated piece is trimmed and split
 * on "=". A piece is kept only when that split gives exactly two parts, and both parts are trimmed
 * again. For example, "00:00=0.7, bad ,07:00 = 0.8" gives two rows, ("00:00","0.7") and
 * ("07:00","0.8"), while "a=b=c" is dropped.
 */
private fun parseBasal(str: String): List<BasalSegment> {
    // Blank input still yields a single empty midnight row, so the editor always has at least one
    // row to type into after a load.
    if (str.isBlank()) return listOf(BasalSegment("00:00", ""))
    val segments = str.split(",").mapNotNull { pair ->
        val parts = pair.trim().split("=")
        if (parts.size == 2) BasalSegment(parts[0].trim(), parts[1].trim()) else null
    }
    // When every piece is malformed, for example "abc", the result falls back to the same default
    // row rather than an empty list.
    return if (segments.isEmpty()) listOf(BasalSegment("00:00", "")) else segments
}

/**
 * Turns each row into text with formatBasalSegment and joins the results with commas. An empty
 * list gives an empty string, which BASAL_REGEX rejects. This string is what the second screen
 * validates and what both screens send to the server.
 */
private fun buildBasalString(segments: List<BasalSegment>): String {
    return segments.joinToString(",", transform = formatBasalSegment)
}

/** Saves the baseline typed on DeployScreen(onBack); the rows are sent as one basal string. */
internal fun onSave(
    notActivated: Boolean,
    tokenManager: TokenManager,
    scope: CoroutineScope,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    isf: MutableState<String>,
    ic: MutableState<String>,
    basalSegments: MutableState<List<BasalSegment>>,
    saving: MutableState<Boolean>
) {
    // The token is read once, before the coroutine starts, so a later logout does not change the
    // request that is already under way.
    val token = tokenManager.token
    // A blocked activation and a missing or empty token both end here with the same login message
    // and the red flag, and no request is made.
    if (notActivated || token.isNullOrEmpty()) {
        message.value = "未登录，请先到「我的」页登录"; messageOk.value = false; return
    }
    // Set before launching, so the Save button, which is enabled only when saving is false, turns
    // off at once. It is cleared only after the result comes back.
    saving.value = true
    // The coroutine runs in the scope it was given, so the request is cancelled along with that
    // scope.
    scope.launch {
        // ISF and IC text that does not parse as a number is passed on as null, not rejected here.
        // The basal rows are flattened with buildBasalString at the time of the click.
        val block = saveBaselineWithToken(token, isf.value.trim().toDoubleOrNull(), ic.value.trim().toDoubleOrNull(),
            buildBasalString(basalSegments.value))
        // The block is built on the calling thread and only run on the IO dispatcher. Its (ok,
        // error) pair then decides both the message text and its colour.
        val (ok, error) = withContext(Dispatchers.IO, block)
        saving.value = false
        // When the request fails without a server message, the fallback text is shown instead of
        // an empty message.
        message.value = if (ok) "保存成功" else error ?: "保存失败"
        messageOk.value = ok
    }
}

/**
 * Entry-based deploy screen. Most fields are held both as a MutableState holder and as a delegated
 * var. The var is used for reading and writing inside this function, and the holder is passed to
 * the change and click handler objects so that they can write back into the same state.
 */
@Composable
fun DeployScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Remembered so that the same TokenManager instance is used across recompositions.
    val tokenManager = remember { TokenManager.getInstance(context) }
    val scope = rememberCoroutineScope()

    // An ISF holder is needed here because IsfChanged and SaveClick both receive it.
    val isfState = remember { mutableStateOf("") }
    var isf by isfState
    val icState = remember { mutableStateOf("") }
    var ic by icState
    // This is the raw basal text from the server. It is kept only long enough to be parsed into
    // basalSegments after the initial load.
    var basal by remember { mutableStateOf("") }
    // Starts with one empty midnight row, matching what parseBasal returns for blank input.
    val basalSegmentsState = remember { mutableStateOf(listOf(BasalSegment("00:00", ""))) }
    var basalSegments by basalSegmentsState
    val targetLowState = remember { mutableStateOf("") }
    var targetLow by targetLowState
    val targetHighState = remember { mutableStateOf("") }
    var targetHigh by targetHighState
    // Starts true so that the spinner shows and the deploy button stays off until the first load
    // finishes, or until it bails out for lack of a token.
    var loading by remember { mutableStateOf(true) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var deploying by remember { mutableStateOf(false) }
    // Once set, the progress card stays visible. It is set by a server status on load, by starting
    // a deploy and by any poll result.
    var hasDeploy by remember { mutableStateOf(false) }
    var deployStatus by remember { mutableStateOf("") }
    var deployLog by remember { mutableStateOf("") }

    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val messageOkState = remember { mutableStateOf(true) }
    var messageOk by messageOkState

    // 激活状态
    val actCodeState = remember { mutableStateOf("") }
    var actCode by actCodeState
    val actResultState = remember { mutableStateOf("") }
    var actResult by actResultState
    val actOkState = remember { mutableStateOf(true) }
    var actOk by actOkState
    val activatingState = remember { mutableStateOf(false) }
    var activating by activatingState

    // NS 配置
    val nsUrlState = remember { mutableStateOf("") }
    var nsUrl by nsUrlState
    val nsSecretState = remember { mutableStateOf("") }
    var nsSecret by nsSecretState
    val nsResultState = remember { mutableStateOf("") }
    var nsResult by nsResultState
    val nsOkState = remember { mutableStateOf(true) }
    var nsOk by nsOkState
    val savingNsState = remember { mutableStateOf(false) }
    var savingNs by savingNsState
    val pollingIdState = remember { mutableStateOf("") }
    var pollingId by pollingIdState
    // Null until the first status request returns. A null status does not block anything, because
    // notActivated only checks for an explicit false.
    val activationStatusState = remember { mutableStateOf<ActivationStatus?>(null) }
    var activationStatus by activationStatusState
    val actStatusLoadingState = remember { mutableStateOf(false) }
    var actStatusLoading by actStatusLoadingState

    // Read again on every recomposition, not remembered.
    val isGuest = ModeManager.isGuest(context)
    // 游客模式一律视为未激活；服务端返回未激活时同样视为未激活
    val notActivated = isGuest || activationStatus?.activated == false

    // Message text and colour are always set together, so the two can never disagree.
    fun showMsg(msg: String, ok: Boolean) { message = msg; messageOk = ok }

    // Deploys are behind the activation check: the button is enabled only once activated.
    fun onDeploy() {
        val token = tokenManager.token
        if (token.isNullOrEmpty()) { showMsg("未登录，请先到「我的」页登录", false); return }
        // Setting deploying to true here also restarts the polling effect keyed on deploying.
        // Polling therefore begins while the start request is still in flight.
        deploying = true; deployStatus = "running"; hasDeploy = true; deployLog = ""
        scope.launch {
            // deployWithToken builds the block that is run on the IO dispatcher, and its (ok,
            // error) pair decides what happens next.
            val (ok, error) = withContext(Dispatchers.IO, deployWithToken(token))
            // On success deploying stays true, and the polling effect carries the state from here
            // to done, failed or timeout.
            if (ok) showMsg("🚀 部署已启动", true)
            else { deploying = false; deployStatus = "failed"; showMsg(error ?: "部署启动失败", false) }
        }
    }

    // ===== 加载数据 =====
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. Without a token, the effect only shows the login
        // message and clears loading.
        val token = tokenManager.token
        if (token.isNullOrEmpty()) {
            showMsg("未登录，请先到「我的」页登录", false); loading = false; return@LaunchedEffect
        }
        loading = true
        // 加载激活状态与NS地址
        actStatusLoading = true
        // Whatever this block returns becomes activationStatus, and through it notActivated.
        activationStatus = withContext(Dispatchers.IO, FetchActivationStatusCoroutine(token))
        actStatusLoading = false

        val savedNsUrl = withContext(Dispatchers.IO, FetchNsUrlSettingCoroutine(token))
        // A null result keeps whatever the user may already have typed into the NS URL field.
        if (savedNsUrl != null) nsUrl = savedNsUrl

        // A failed baseline load shows its error, but it does not stop the deploy-status step that
        // follows.
        val (settings, error) = withContext(Dispatchers.IO, FetchBaselineCoroutine(token))
        if (settings != null) {
            // optString with a default of "" means that missing keys leave the fields blank
            // instead of showing "null".
            isf = settings.optString("isf", "")
            ic = settings.optString("ic", "")
            basal = settings.optString("basal", "")
            basalSegments = parseBasal(basal)
        } else if (error != null) showMsg(error, false)

        // 加载部署状态
        val (status, log) = withContext(Dispatchers.IO, FetchDeployStatusCoroutine(token))
        if (status != null) {
            hasDeploy = true
            deployStatus = status
            deployLog = log ?: ""
            // A deployment that is still running when the screen opens sets deploying, which
            // starts the polling effect below without the user doing anything.
            if (status == "running") deploying = true
        }
        loading = false
    }

    // 部署轮询（后台自动）
    LaunchedEffect(deploying) {
        // The effect restarts each time deploying changes. On a change to false it returns here at
        // once, and on a change to true it begins polling.
        if (!deploying) return@LaunchedEffect
        // Without a token there is no polling, even though deploying stays true and the button
        // shows its spinner.
        val token = tokenManager.token ?: return@LaunchedEffect
        // The delegated read fetches the current state on every pass. Once a terminal status sets
        // deploying to false, the loop ends after that pass, and the effect restart that follows
        // returns at the check above.
        while (deploying) {
            // The wait comes first, so the first status request is sent about 3 s after deploying
            // becomes true.
            delay(3000)
            // A null status leaves all the state unchanged, and the loop simply tries again after
            // another 3 s.
            val (status, log) = withContext(Dispatchers.IO, FetchDeployStatusRetryCoroutine(token))
            if (status != null) {
                deployStatus = status
                // A null log keeps the previous log text instead of clearing it.
                if (log != null) deployLog = log
                hasDeploy = true
                // Only done, failed and timeout stop polling. Any other status, such as running,
                // is stored and polling continues.
                when (status) {
                    "done" -> { deploying = false; showMsg("🎉 部署成功！", true) }
                    "failed", "timeout" -> { deploying = false; showMsg("部署失败：$status", false) }
                }
            }
        }
    }

    // The screen is a fixed header above a scrolling column that holds the activation card, the
    // baseline card, the optional progress card, the message, and the deploy button with its note.
    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Calls back to the caller, and the default onBack does nothing.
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

        // fillMaxSize together with verticalScroll lets the cards scroll beneath the header while
        // the header stays in place.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // 加载中
            if (loading) {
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

                    // The warning appears for guests and for users the server reported as not
                    // activated, with separate text for each of the two cases.
                    if (notActivated) {
                        Text(
                            text = if (isGuest) "🔒 游客模式：请先获取激活码激活AI模式" else "⚠️ 尚未激活：请先获取激活码激活AI模式",
                            fontSize = 12.sp, color = redDanger, fontWeight = FontWeight.Bold
                        )
                    }

                    // 激活码
                    Text("激活码", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // ActCodeUpdater receives the holder, not the value, so each edit writes
                        // into actCodeState and the field recomposes from it.
                        OutlinedTextField(
                            value = actCode,
                            onValueChange = ActCodeUpdater(actCodeState),
                            label = { Text("输入激活码") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                        // The click action gets every holder it may need to update: the code, the
                        // result text and flag, the busy flag, the polling ID, the NS URL and
                        // secret, and the activation status along with its loading flag.
                        Button(
                            onClick = ActivateClickAction(
                                tokenManager, context, actCodeState, actResultState, actOkState, activatingState,
                                pollingIdState, nsUrlState, nsSecretState, activationStatusState, actStatusLoadingState
                            ),
                            enabled = !activating,
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = buttonCapsule)
                        ) { ActivateButtonLabel(activatingState) }
                    }
                    // Activation results have their own text under this row, separate from the
                    // screen-wide message.
                    if (actResult.isNotEmpty()) {
                        Text(actResult, fontSize = 12.sp, color = if (actOk) greenOk else redDanger)
                    }

                    // NS地址 + secret
                    Text("NS地址", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = nsUrl,
                            onValueChange = NsUrlSettingUpdater(nsUrlState),
                            label = { Text("Nightscout URL") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                        // Disabled while savingNs is true. NsSaveLabel builds the button content
                        // from the same holder and is invoked inside the button's RowScope.
                        Button(
                            onClick = NsSaveAction(tokenManager, context, nsUrlState, nsSecretState, nsResultState, nsOkState, savingNsState),
                            enabled = !savingNs,
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = buttonCapsule)
                        ) { NsSaveLabel(savingNsState).invoke(this) }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The secret gets a full-width field of its own, while the URL shares its row
                    // with the Save button.
                    OutlinedTextField(
                        value = nsSecret,
                        onValueChange = NsSecretChanged(nsSecretState),
                        label = { Text("API Secret") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // NS save results are shown here, in the same way as activation results.
                    if (nsResult.isNotEmpty()) {
                        Text(nsResult, fontSize = 12.sp, color = if (nsOk) greenOk else redDanger)
                    }

                    // 轮询ID（手动输入可选）
                    Text("轮询ID（可选）", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Bold)
                    // Optional field. Its holder is also passed to ActivateClickAction, which may
                    // write to it.
                    OutlinedTextField(
                        value = pollingId,
                        onValueChange = PollingIdChanged(pollingIdState),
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

                    // The text colour is set explicitly only for this field.
                    OutlinedTextField(
                        value = isf,
                        onValueChange = IsfChanged(isfState),
                        label = { Text("ISF") },
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(color = GrayScale.g900),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = ic,
                        onValueChange = IcChanged(icState),
                        label = { Text("IC") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    )

                    // One row per segment. The field handlers get the list holder and the row
                    // index, so an edit replaces that row in the shared list.
                    Text("基础率（分段）", fontSize = 13.sp, color = GrayScale.g700, fontWeight = FontWeight.Medium)
                    basalSegments.forEachIndexed { index, segment ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = segment.time,
                                onValueChange = BasalSegmentFirstChanged(basalSegmentsState, index),
                                label = { Text("时间") },
                                placeholder = { Text("00:00") },
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.weight(1f)
                            )
                            Text("=", fontSize = 14.sp, color = GrayScale.g700)
                            OutlinedTextField(
                                value = segment.value,
                                onValueChange = BasalSegmentSecondChanged(basalSegmentsState, index),
                                label = { Text("U/h") },
                                placeholder = { Text("0.0") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.weight(1f)
                            )
                            // The delete button is hidden when only one row remains, so this
                            // editor cannot remove the last row.
                            if (basalSegments.size > 1) {
                                IconButton(onClick = BasalSegmentRemoved(basalSegmentsState, index)) {
                                    Icon(Icons.Filled.Delete, contentDescription = "删除", tint = redDanger)
                                }
                            }
                        }
                    }
                    // BasalSegmentAdded receives the list holder for appending a row.
                    TextButton(onClick = BasalSegmentAdded(basalSegmentsState)) {
                        Text("+ 添加分段")
                    }
                    // The hint shows the same text format that BASAL_REGEX accepts.
                    Text("格式：00:00=0.7,07:00=0.8", fontSize = 11.sp, color = GrayScale.g500)

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The target fields have their own holders, but those holders are not
                        // among the arguments to SaveClick.
                        OutlinedTextField(
                            value = targetLow,
                            onValueChange = TargetLowChanged(targetLowState),
                            label = { Text("目标下限") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedTextField(
                            value = targetHigh,
                            onValueChange = TargetHighChanged(targetHighState),
                            label = { Text("目标上限") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // Disabled while saving and whenever notActivated holds. SaveClick receives
                    // the same flag as well as the holders it reads and writes.
                    Button(
                        onClick = SaveClick(notActivated, tokenManager, scope, isfState, icState, basalSegmentsState, savingState, messageState, messageOkState),
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = !saving && !notActivated,
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = primary)
                    ) { SaveParamsLabel(savingState).invoke(this) }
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

                        // The label depends on the deploy status. Any status not listed, including
                        // the initial empty string, shows the waiting label.
                        val statusLabel = when (deployStatus) {
                            "running" -> "⏳ 部署进行中…"
                            "done" -> "✅ 部署完成"
                            "failed" -> "❌ 部署失败"
                            "timeout" -> "⚠️ 部署超时"
                            else -> "📋 等待部署"
                        }
                        // Done is drawn green, failed and timeout red, and every other status in
                        // the primary colour.
                        val statusColor = when (deployStatus) {
                            "done" -> greenOk
                            "failed", "timeout" -> redDanger
                            else -> primary
                        }
                        Text(statusLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = statusColor)

                        // An indeterminate bar is drawn only while the status is "running".
                        if (deployStatus == "running") {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = primary,
                                trackColor = Color(0xFFD8F0E8)
                            )
                        }

                        // A blank log hides the text entirely. Otherwise the log is capped at
                        // eight lines.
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
                // The screen-wide message is centred under the cards and coloured by messageOk.
                Text(
                    message,
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 13.sp,
                    color = if (messageOk) greenOk else redDanger,
                    textAlign = TextAlign.Center
                )
            }

            // The button is off while deploying, while the first load runs, and while notActivated
            // holds. While deploying it turns grey and shows a small spinner instead of the rocket
            // icon.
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

            // A fixed explanatory note with no state behind it.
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


// ---------------------------------------------------------------------------
//  Data model
// ---------------------------------------------------------------------------

internal data class ActivationStatus(
    val activated: Boolean = false,
    val planName: String = "",
    val expiresAt: String = "",
    val daysRemaining: Int = -1,
)

// ---------------------------------------------------------------------------
//  HTTP helpers
// ---------------------------------------------------------------------------

internal fun apiBase(): String = TokenManager.instance?.apiUrl.orEmpty()

/**
 * Builds an OkHttp request with a Bearer header. GET and POST/PUT set the method, and POST/PUT
 * send the JSON body or "{}" when bodyJson is null. Any other method string leaves the builder's
 * default GET in place. For example, activateToken passes "POST" together with {"token_name":
 * code}.
 */
internal fun authRequest(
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
    /**
     * The builder is only built after the method has been set, so the body and method chosen above
     * are part of the returned request.
     */
    return req.build()
}

/**
 * GET of the baseline endpoint. The result is (data, null) when the reply has status "ok" and a
 * "data" object. Otherwise it is (null, message), taking the server's "message" or a default text.
 */
internal fun fetchBaseline(token: String): Pair<JSONObject?, String?> {
    return try {
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/baseline")
        ).execute()
        // use closes the response once the body has been read.
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            if (json.optString("status") == "ok" && json.has("data")) {
                Pair(json.getJSONObject("data"), null)
            } else {
                Pair(null, json.optString("message", "加载基线失败"))
            }
        }
    } catch (e: Exception) {
        // Any exception, whether from the connection or from parsing, is turned into an error
        // string that includes the exception message.
        Pair(null, "网络错误：${e.message}")
    }
}

/**
 * POSTs the activation value under "token_name". Only a reply whose status is "ok" counts as
 * success, and everything else yields the server message or a default text.
 */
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
 * Reads the deployment poll endpoint and accepts either a "data" wrapper or a flat object. Missing
 * fields default to status "running" with an empty log and output directory.
 */
private fun pollDeploy(token: String): Triple<String, String, String> {
    // Returns (status, log, output_dir)
    return try {
        val resp = deployClient.newCall(
            authRequest(token, "${apiBase()}/api/v1/user/ai-deployments/poll")
        ).execute()
        resp.use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            val data = json.optJSONObject("data") ?: json
            Triple(
                data.optString("status", "running"),
                data.optString("log", ""),
                data.optString("output_dir", ""),
            )
        }
    } catch (_: Exception) {
        // A failed request also reports "running", so a network error keeps the poll loops going
        // instead of ending them.
        Triple("running", "", "")
    }
}

/**
 * GET /api/v1/user/token/status. A failed request or a missing "activated" field reads as not
 * activated.
 */
internal fun fetchActivationStatus(token: String): ActivationStatus {
    // The server's "plan" key fills planName, and the remaining days are computed from expires_at,
    // which is "" when that field is missing.
    return try {
        deployClient.newCall(authRequest(token, "${apiBase()}/api/v1/user/token/status")).execute().use { r ->
            val json = JSONObject(r.body?.string() ?: "")
            // Same wrapped-or-flat fallback as pollDeploy.
            val data = json.optJSONObject("data") ?: json
            val expires = data.optString("expires_at", "")
            ActivationStatus(data.optBoolean("activated", false), data.optString("plan", ""), expires, calcRemainingDays(expires))
        }
    } catch (_: Exception) {
        // Any exception gives the defaults: not activated, empty plan and date, and -1 days
        // remaining.
        ActivationStatus()
    }
}

// ---------------------------------------------------------------------------
//  DeployScreen
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeployScreen(manager: TokenManager) {
    // A second, manager-driven screen. It calls the HTTP helpers in this file directly and keeps
    // every field as a plain delegated var, because all of its handlers are local functions that
    // close over those vars.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // --- Activation state ---
    var activationStatus by remember { mutableStateOf<ActivationStatus?>(null) }
    var activationCode by remember { mutableStateOf("") }

    // --- Baseline fields ---
    var isfInput by remember { mutableStateOf("") }
    var icInput  by remember { mutableStateOf("") }
    // Empty until the first refresh. Once the baseline arrives, parseBasal gives it at least one
    // row.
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
    // Set to true by refresh and by onDeploy, and never reset to false, so the deploy card stays
    // once it has appeared.
    var hasDeployment by remember { mutableStateOf(false) }

    // --- Poll deployment status ---
    fun pollNow() {
        // Without a token the check does nothing at all.
        val token = manager.token ?: return
        scope.launch {
            val (status, log, _) = withContext(Dispatchers.IO) { pollDeploy(token) }
            deployStatus = status
            deployLog = log
            deploying = status == "running"
        }
    }

    // Blocking applies only in "bolus" mode, where anything other than an explicit activated=true
    // blocks, including a status that has not loaded yet. Other modes are never blocked here.
    val notActivated = manager.tokenMode == "bolus" && activationStatus?.activated != true

    // --- Refresh ---
    fun refresh() {
        val token = manager.token ?: return
        scope.launch(Dispatchers.IO) {
            // Activation status
            activationStatus = fetchActivationStatus(token)
            // Check if user has any deployment
            run {
                try {
                    val resp = deployClient.newCall(
                        authRequest(token, "${apiBase()}/api/v1/user/ai-deployments/")
                    ).execute()
                    resp.use { r ->
                        val json = JSONObject(r.body?.string() ?: "")
                        val data = json.optJSONObject("data") ?: json
                        // A deployment counts as existing only when the top-level status is "ok"
                        // and the payload has a deployment_id. This check never sets hasDeployment
                        // back to false.
                        if (json.optString("status") == "ok" && data.has("deployment_id")) {
                            hasDeployment = true
                            deployLog = data.optString("log", "")
                        }
                    }
                } catch (_: Exception) {}
            }
            // Baseline
            loadingBaseline = true
            val (data, error) = fetchBaseline(token)
            loadingBaseline = false
            if (data != null) {
                // Missing, zero or negative values become an empty field. For example, an isf of
                // 1.5 shows "1.5", and an integer 10 comes back from optDouble as 10.0 and shows
                // "10.0".
                isfInput = data.optDouble("isf", 0.0).let { if (it > 0) it.toString() else "" }
                icInput  = data.optDouble("ic",  0.0).let { if (it > 0) it.toString() else "" }
                // A missing basal key gives "", which parseBasal turns into one empty midnight
                // row.
                basalSegments = parseBasal(data.optString("basal", ""))
                message = "基线已加载"; messageOk = true
            } else { message = "基线加载失败：$error"; messageOk = false }
        }
    }

    // Both effects run on entry, and the one keyed on manager.token runs refresh again whenever a
    // later composition sees a different token.
    LaunchedEffect(Unit) { refresh() }
    LaunchedEffect(manager.token) { refresh() }

    // --- Save baseline ---
    fun onSave() {
        if (notActivated) { message = "请先获取激活码激活AI模式"; messageOk = false; return }
        val isf = isfInput.trim().toDoubleOrNull()
        // For example, "abc" and "0" both stop here. The text is parsed once and the parsed Double
        // is what gets sent.
        if (isf == null || isf <= 0) { message = "ISF必须为大于0的数字（mmol/L/U）"; messageOk = false; return }
        val ic = icInput.trim().toDoubleOrNull()
        if (ic == null || ic <= 0) { message = "IC必须为大于0的数字（g/U）"; messageOk = false; return }
        val basalStr = buildBasalString(basalSegments)
        // The rows are joined before checking, so a single bad row fails the whole string. An
        // empty row list gives "", which fails too.
        if (!BASAL_REGEX.matches(basalStr)) { message = "基础率格式错误，示例：00:00=0.7,07:00=0.8"; messageOk = false; return }
        // A null and an empty token both count as not logged in.
        val token = manager.token?.takeIf { it.isNotEmpty() } ?: run { message = "未登录"; messageOk = false; return }

        scope.launch {
            // The flag is set inside the coroutine, so the button is disabled from the first frame
            // after launch until the result arrives.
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
        if (code.isEmpty()) return
        if (manager.tokenMode == "custom") { message = "无需激活，您的注射模式已默认激活AI模式"; messageOk = true; return }
        val token = manager.token ?: run { message = "未登录"; messageOk = false; return }

        scope.launch {
            activatingCode = true
            // The trimmed code is sent as the token_name value through activateToken.
            val (ok, error) = withContext(Dispatchers.IO) { activateToken(token, code) }
            activatingCode = false
            if (ok) {
                // The input is cleared only after a successful submit, so a failed code stays in
                // the field where it can be corrected.
                activationCode = ""
                // Don't update local status yet — wait for poll to confirm
                message = "✅ 激活码已提交，正在等待审核通过…"; messageOk = true
                // Start polling every 2.5 seconds to check if activation was approved
                launch(Dispatchers.IO) {
                    var attempts = 0
                    // There are at most 30 checks, 2.5 s apart, so about 75 s in total. A failed
                    // request still uses up one attempt.
                    while (attempts < 30) {
                        delay(2500)
                        try {
                            val statusResp = deployClient.newCall(
                                authRequest(token, "${apiBase()}/api/v1/user/token/status")
                            ).execute()
                            statusResp.use { r ->
                                val statusJson = JSONObject(r.body?.string() ?: "")
                                val statusData = statusJson.optJSONObject("data") ?: statusJson
                                // The first reply with activated=true stores a status with only
                                // that flag set, so the other fields keep their defaults (empty
                                // plan, days remaining -1), and the child returns.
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
                    // Reached only after all 30 checks pass without an activated=true reply.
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

        scope.launch {
            // State is set before the request, so the deploy card shows "running" at once. Because
            // the poll effect is keyed on deploying and deployStatus, it starts polling
            // immediately.
            deploying = true
            deployStatus = "running"
            hasDeployment = true
            deployLog = ""
            val (ok, error) = withContext(Dispatchers.IO) { startDeploy(token) }
            // On failure deploying goes back to false and the status becomes "failed", which ends
            // the poll loop.
            if (!ok) {
                deploying = false
                deployStatus = "failed"
                message = "部署启动失败：$error"; messageOk = false
            } else {
                message = "🚀 部署已启动，正在推送配置…"; messageOk = true
            }
        }
    }

    // --- Poll timer (every 3 seconds while a deployment is in progress) ---
    LaunchedEffect(deploying, deployStatus) {
        // Polls while a deploy is in flight and also while the status is "active", as set by
        // pollDeploy or by the loop itself. Every change to either key cancels the running loop
        // and starts a new one, which waits another 3 s first.
        if (deploying || deployStatus == "active" || deployStatus == "running") {
            val token = manager.token ?: return@LaunchedEffect
            while (true) {
                delay(3000)
                // pollDeploy reports "running" when a request fails, so errors never end the loop
                // by themselves.
                val (status, log, _) = withContext(Dispatchers.IO) { pollDeploy(token) }
                deployStatus = status
                deployLog = log
                // Only "active" and "failed" end the loop, and each also clears deploying. Other
                // returned strings, such as "error", are stored and polling continues.
                if (status == "active" || status == "failed") {
                    deploying = false
                    break
                }
            }
        }
    }

    // The app bar is fixed above a scrolling column of cards. The deploy card appears only once a
    // deployment is known.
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
            // The status text is picked in order: "custom" mode first, then an explicit
            // activated=true, then any loaded status, which counts as not activated, and finally a
            // loading text while the status is still null.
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
                                // Pressing the button inside the field calls onActivate, which
                                // ignores a blank code and answers "custom" mode without sending
                                // anything.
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
                        // Labels and fields are stacked one under another, since ResponsiveFormRow
                        // is a single Column.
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
                // While saving, a small spinner appears in front of the text, and the button
                // itself is disabled.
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
                // A red title marks failed, error and idle, but titleColor, when it is non-null,
                // takes precedence over titleError. An unknown status is shown as its raw string
                // in the default colour.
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
                    // Shown only while the status is "running". The indicator and the manual
                    // refresh button sit above the log.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        LoadingIndicator(
                            state = "loading",
                            message = "正在推送配置…",
                        )
                        // pollNow fetches the status once, which also updates the status key that
                        // the poll effect listens to.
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
                    // Redeploying goes through onDeploy, so it runs all of the same activation,
                    // ISF, IC and basal checks.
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
                    // This button checks for an explicit activated=true in every mode, which is
                    // stricter than notActivated, which applies only in "bolus" mode.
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
                    // The log is shown in its own card without a button, and only when it has
                    // text.
                    StatusCard(title = "部署日志", statusText = deployLog)
                }
            }

            // Message
            if (message.isNotEmpty()) {
                // The message is drawn green when messageOk is true and in the theme's error
                // colour otherwise.
                Text(
                    message,
                    color = if (messageOk) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
//  Building blocks of DeployScreen(manager)
// ---------------------------------------------------------------------------

/** A card with a title, an optional status line, optional content and an optional button. */
@Composable
private fun StatusCard(
    title: String,
    titleError: Boolean = false,
    titleColor: Color? = null,
    statusText: String? = null,
    statusColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    buttonText: String? = null,
    onClick: () -> Unit = {},
    buttonEnabled: Boolean = true,
    buttonContainerColor: Color = MaterialTheme.colorScheme.primary,
    buttonMinHeight: Dp = 40.dp,
    actionSlot: (@Composable () -> Unit)? = null,
) {
    // The card is drawn in a fixed order: title, optional status line, optional slot content, then
    // an optional button that appears only when buttonText is not null.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null titleColor always wins. Otherwise titleError chooses between the error
            // colour and onSurface.
            Text(title, fontWeight = FontWeight.Bold,
                color = titleColor ?: if (titleError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            if (statusText != null) Text(statusText, color = statusColor, style = MaterialTheme.typography.bodyMedium)
            actionSlot?.invoke()
            if (buttonText != null) {
                Button(
                    onClick = onClick,
                    enabled = buttonEnabled,
                    modifier = Modifier.heightIn(min = buttonMinHeight),
                    colors = ButtonDefaults.buttonColors(containerColor = buttonContainerColor),
                ) { Text(buttonText) }
            }
        }
    }
}

/** Label and field pairs, one under the other. */
@Composable
private fun ResponsiveFormRow(content: @Composable () -> Unit) {
    // Despite its name, this lays out its content in a single spaced column.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

@Composable
private fun FormLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelMedium)
}

/** Basal rows: time and rate fields, a remove button each, and an add button. */
@Composable
private fun BasalTimelineEditor(segments: List<BasalSegment>, onChange: (List<BasalSegment>) -> Unit) {
    // A stateless editor. Every edit builds a new list and hands it to onChange, and the caller's
    // state is what redraws the rows.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FormLabel("基础率（HH:MM=U/h）")
        segments.forEachIndexed { index, segment ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = segment.time,
                    onValueChange = { v -> onChange(segments.toMutableList().also { it[index] = segment.copy(time = v) }) },
                    placeholder = { Text("00:00") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // There is no decimal keyboard option here, unlike the rate field on the first
                // screen.
                OutlinedTextField(
                    value = segment.value,
                    onValueChange = { v -> onChange(segments.toMutableList().also { it[index] = segment.copy(value = v) }) },
                    placeholder = { Text("0.0") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Every row has a delete button, even the last one. Removing it leaves an empty
                // list, which later gives an empty basal string that BASAL_REGEX rejects.
                IconButton(onClick = { onChange(segments.filterIndexed { i, _ -> i != index }) }) {
                    Icon(Icons.Filled.Delete, contentDescription = "删除")
                }
            }
        }
        // New rows start with both time and rate empty, unlike the midnight default that
        // parseBasal gives.
        TextButton(onClick = { onChange(segments + BasalSegment("", "")) }) { Text("+ 添加分段") }
    }
}

/** A spinner with a message while state is "loading". */
@Composable
private fun LoadingIndicator(state: String, message: String) {
    // Any state other than "loading" draws nothing.
    if (state != "loading") return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(message, style = MaterialTheme.typography.bodySmall)
    }
}
