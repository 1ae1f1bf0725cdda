/*
 * Shows the parameter changes waiting for the user's decision and lets the user apply or reject
 * each one, with an optional reason when rejecting. reload() fetches the list off the main thread
 * and writes the loading, error, observe and item state. The `when` block then picks one screen
 * state from that data. act() sends one decision, shows the reply as a short banner and then calls
 * reload() so the list matches the server. Rejection first goes through a dialog, which opens
 * whenever rejectTarget is non-null. PendingChangeCard draws a single item.
 */
package com.zenribex.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zenribex.BackendApiClient
import com.zenribex.TokenManager
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.CardBg
import com.zenribex.ui.theme.PageBg
import com.zenribex.ui.theme.Primary
import com.zenribex.ui.theme.RedDanger
import com.zenribex.ui.theme.YellowWarn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ⏳ 待确认变更 — 铁律59 用户确认层。
 *
 * 拉取待确认变更，逐条显示，用户可"确认"或"拒绝"（可填写拒绝原因）。
 * 观察期用户零决策：提示无待确认变更。
 *
 * @param onBack 返回回调
 * @param onChanged 每次拉取完成后的回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PendingChangesScreen(
    onBack: () -> Unit = {},
    onChanged: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // remember keeps the same TokenManager across recompositions instead of looking it up on every
    // frame.
    val tokenManager = remember { TokenManager.getInstance(context) }
    val scope = rememberCoroutineScope()

    // Starts true so the first frame shows the spinner rather than the empty-list message before
    // the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    // An empty string means no error. The error branch is only checked once loading is false.
    var loadError by remember { mutableStateOf("") }
    // Set from the server response. Because the observe branch comes before the list branch, a
    // true value hides the list even when pendingItems is non-empty.
    var observe by remember { mutableStateOf(false) }
    var pendingItems by remember { mutableStateOf<List<BackendApiClient.PendingChangeItem>>(emptyList()) }
    // Holds the id whose request is in flight. Only the card with this id disables its buttons and
    // shows a spinner, so other cards can still be tapped meanwhile.
    var actingId by remember { mutableStateOf<Long?>(null) }
    // Empty means no banner. Any non-empty value shows the banner and starts the 2.5-second
    // clearing timer further down.
    var toast by remember { mutableStateOf("") }
    // 拒绝原因弹窗
    var rejectTarget by remember { mutableStateOf<BackendApiClient.PendingChangeItem?>(null) }
    // Shared by every rejection. It is reset to empty each time the dialog opens, so text typed
    // for one item does not carry over to the next.
    var rejectReason by remember { mutableStateOf("") }

    // The token check runs before anything is launched. With no token it sets the error and
    // returns at once, so onChanged is not called on that path.
    fun reload() {
        val token = tokenManager.token
        if (token.isNullOrEmpty()) {
            loadError = "未登录，请先到「我的」页登录"
            loading = false
            return
        }
        // The coroutine belongs to this composition's scope, so leaving the screen cancels any
        // fetch still running.
        scope.launch {
            loading = true
            loadError = ""
            // loadPendingChanges returns a Result that is built on the IO dispatcher. The state
            // writes below run back on the launching dispatcher.
            val result = withContext(Dispatchers.IO) {
                loadPendingChanges(tokenManager, token)
            }
            // When data.success is false, only loadError changes and the old observe and
            // pendingItems values stay as they were. For example, a list of 3 items from an
            // earlier load is kept but hidden behind the error branch.
            result.onSuccess { data ->
                if (data.success) {
                    observe = data.observe
                    pendingItems = data.pending
                } else {
                    loadError = data.error.ifEmpty { "加载失败" }
                }
            }
            result.onFailure { e ->
                loadError = e.message ?: "网络错误"
            }
            // These steps run after both the success path and the failure path, so onChanged fires
            // after every fetch that completes, whatever its outcome.
            loading = false
            onChanged?.invoke()
        }
    }

    // 首次进入拉取；异常忽略
    LaunchedEffect(Unit) {
        try {
            // LaunchedEffect(Unit) runs once each time the screen enters composition, giving the
            // initial load.
            reload()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates while other
            // throwables are ignored.
            throw e
        } catch (e: Throwable) {
        }
    }
    // The system back gesture takes the same exit as the toolbar arrow.
    BackHandler(onBack = onBack)
    if (toast.isNotEmpty()) {
        // The effect is keyed on the message text. A new, different message restarts the 2500 ms
        // countdown from zero, and once toast is cleared the surrounding if removes the effect.
        LaunchedEffect(toast) {
            delay(2500)
            toast = ""
        }
    }

    /** 确认（apply）或拒绝（reject）一条变更。 */
    fun act(id: Long, action: String, reason: String = "") {
        val token = tokenManager.token
        // With no token the action is dropped silently: no request is sent and no banner is shown.
        if (token.isNullOrEmpty()) return
        scope.launch {
            // actingId is set before the request and cleared after it on every outcome, so the
            // card's buttons are always enabled again.
            actingId = id
            val msg = withContext(Dispatchers.IO) {
                pendingChangeActionMessage(tokenManager, token, id, action, reason)
            }
            actingId = null
            toast = msg
            // reload sets loading to true, so the list is briefly replaced by the spinner while
            // the refreshed data arrives.
            reload() // 重新拉取列表
        }
    }

    // The title count comes from the last fetched pendingItems, so it can be non-zero even while
    // the error or observe branch is showing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("⏳ 待确认变更 (${pendingItems.size})", fontSize = 16.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", fontSize = 20.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { padding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(PageBg)) {
            // The banner sits above whichever state branch is shown, including the spinner.
            if (toast.isNotEmpty()) {
                Text(
                    toast,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE8F8F3))
                        .padding(8.dp),
                    color = Primary,
                    fontSize = 12.sp
                )
            }

            when {
                // Branch order sets priority: loading, then error, then observe, then empty, then
                // the list.
                loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Primary)
                }

                loadError.isNotEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(loadError, color = RedDanger, fontSize = 13.sp)
                        Spacer(modifier = Modifier.height(12.dp))
                        // Retry simply repeats reload(), including its token check.
                        Button(onClick = { reload() }) { Text("重试") }
                    }
                }

                observe -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("观察期用户零决策（铁律59），无待确认变更", color = GrayScale.G500, fontSize = 13.sp)
                }

                // This branch is reached only when loading is done, there is no error and observe
                // is false.
                pendingItems.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("✅ 暂无待确认变更", color = GrayScale.G500, fontSize = 14.sp)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("AI调参建议将在这里等你确认", color = GrayScale.G500, fontSize = 12.sp)
                    }
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by id keeps each card's composition tied to its item when reload()
                    // returns a list with items removed or reordered.
                    items(pendingItems, key = { it.id }) { item ->
                        PendingChangeCard(
                            item = item,
                            acting = actingId == item.id,
                            onConfirm = { act(item.id, "apply") },
                            onReject = { rejectReason = ""; rejectTarget = item }
                        )
                    }
                }
            }
        }
    }

    // 拒绝原因弹窗
    rejectTarget?.let { target ->
        Dialog(onDismissRequest = { rejectTarget = null }) {
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("拒绝此建议", color = GrayScale.G900, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("拒绝后本次调参不应用；原因将录入反馈知识库", color = GrayScale.G500, fontSize = 11.sp)
                    Spacer(modifier = Modifier.height(10.dp))
                    // The reason is optional. An empty field is sent as an empty string to act().
                    OutlinedTextField(
                        value = rejectReason,
                        onValueChange = { rejectReason = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                        placeholder = {
                            Text(
                                if (target.changeType == "ic") "例：宵夜后新型胰岛素代谢周期更长，不降明天中午IC"
                                else "拒绝原因（选填）",
                                fontSize = 12.sp
                            )
                        },
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 14.sp)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancelling, like dismissing the dialog, clears the target without
                        // calling the backend.
                        TextButton(onClick = { rejectTarget = null }) { Text("取消") }
                        val rejectId = target.id
                        // The id and the reason text are read before rejectTarget is cleared,
                        // which closes the dialog, and then act() runs with those saved values.
                        Button(
                            onClick = {
                                val id = rejectId
                                val reason = rejectReason
                                rejectTarget = null
                                act(id, "reject", reason)
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = RedDanger)
                        ) { Text("确认拒绝") }
                    }
                }
            }
        }
    }
}

/**
 * Draws one pending change as a card: the type label and creation time, the old and new values,
 * optional explanation lines, then reject and confirm buttons that are both disabled while acting
 * is true.
 */
@Composable
internal fun PendingChangeCard(
    item: BackendApiClient.PendingChangeItem,
    acting: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardBg)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // 标题 + 时间
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The five known type codes map to fixed labels. An unknown non-empty code is
                // shown as it is, and an empty code shows "参数调整".
                Text(
                    when (item.changeType) {
                        "ic" -> "碳水系数 IC"
                        "isf" -> "胰岛素敏感系数 ISF"
                        "dia" -> "胰岛素作用时间 DIA"
                        "target" -> "目标血糖 Target"
                        "basal" -> "基础率 Basal"
                        else -> if (item.changeType.isEmpty()) "参数调整" else item.changeType
                    },
                    color = GrayScale.G900, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                // The weighted spacer pushes the timestamp to the right edge of the row.
                Spacer(modifier = Modifier.weight(1f))
                // take(16) keeps at most the first 16 characters. For example, a
                // "yyyy-MM-ddTHH:mm:ss" string becomes "yyyy-MM-ddTHH:mm", and shorter strings are
                // shown whole.
                Text(item.createdAt.take(16), color = GrayScale.G500, fontSize = 10.sp)
            }
            // 旧值 → 新值
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Empty old or new values are shown as "-", so the arrow row never has a blank
                // side.
                Text(
                    item.oldValue.ifEmpty { "-" },
                    modifier = Modifier
                        .background(Color(0xFFF0F0F0), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = GrayScale.G500, fontSize = 15.sp
                )
                Text("→", color = GrayScale.G500, fontSize = 14.sp)
                Text(
                    item.newValue.ifEmpty { "-" },
                    modifier = Modifier
                        .background(Color(0xFFE8F8F3), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Primary, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
            }
            // Each optional line appears only when its field is non-empty.
            if (item.direction.isNotEmpty()) {
                Text("方向: ${item.direction}", color = GrayScale.G500, fontSize = 11.sp)
            }
            if (item.reason.isNotEmpty()) {
                Text("📌 为什么: ${item.reason}", color = GrayScale.G700, fontSize = 12.sp)
            }
            if (item.evidence.isNotEmpty()) {
                Text("📊 数据依据: ${item.evidence}", color = GrayScale.G500, fontSize = 11.sp)
            }
            // Each risk hint gets its own warning line. An empty list adds nothing.
            item.riskHints.forEach { hint ->
                Text("⚠️ $hint", color = YellowWarn, fontSize = 11.sp)
            }
            if (item.expiresAt.isNotEmpty()) {
                // The expiry time uses the same 16-character cut as the creation time.
                Text("⏳ 过期时间: ${item.expiresAt.take(16)}", color = GrayScale.G500, fontSize = 10.sp)
            }
            HorizontalDivider(color = Color(0xFFEEEEEE))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Reject only calls onReject, which opens the dialog on the screen. No request is
                // sent from the card itself.
                OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f),
                    enabled = !acting, colors = ButtonDefaults.outlinedButtonColors(contentColor = RedDanger)) {
                    Text("拒绝")
                }
                Button(onClick = onConfirm, modifier = Modifier.weight(1f),
                    enabled = !acting, colors = ButtonDefaults.buttonColors(containerColor = Primary)) {
                    // While acting, the confirm button shows a small spinner in place of its
                    // label.
                    if (acting) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                        color = Color.White)
                    else Text("确认应用")
                }
            }
        }
    }
}

/** Applies ("apply") or rejects ("reject") one change; the server's answer. */
internal fun pendingChangeActionResult(tokenManager: TokenManager, token: String, id: Long, action: String, reason: String) =
    BackendApiClient().actPendingChangeV2(tokenManager.apiUrl, token, id, action, reason)

/**
 * Sends the action and returns the banner text. On success the banner shows resp.message, and an
 * empty message shows no banner. Otherwise it shows error, then message, then "操作失败". For
 * example, success=false, error="" and message="已过期" gives "已过期".
 */
internal fun pendingChangeActionMessage(tokenManager: TokenManager, token: String, id: Long, action: String, reason: String) =
    pendingChangeActionResult(tokenManager, token, id, action, reason).fold(
        onSuccess = { resp ->
            if (resp.success) resp.message
            else resp.error.ifEmpty { if (resp.message.isNotEmpty()) resp.message else "操作失败" }
        },
        onFailure = { it.message ?: "网络错误" }
    )

internal fun TokenManager.backendClient() = BackendApiClient()

internal fun readItems(items: MutableState<List<BackendApiClient.PendingChangeItem>>) = items.value
internal fun readActingId(actingId: MutableState<Long?>) = actingId.value
internal fun writeActingId(actingId: MutableState<Long?>, id: Long?) { actingId.value = id }
internal fun writeToast(toast: MutableState<in String>, text: String) { toast.value = text }
internal fun writeRejectReason(rejectReason: MutableState<String>, text: String) { rejectReason.value = text }
internal fun writeRejectTarget(rejectTarget: MutableState<BackendApiClient.PendingChangeItem?>, item: BackendApiClient.PendingChangeItem?) {
    rejectTarget.value = item
}

/** PendingChangesScreen's reload() for callers that hold the screen's state as MutableStates. */
internal fun loadPendingChanges(
    tokenManager: TokenManager,
    scope: CoroutineScope,
    loadError: MutableState<in String>,
    loading: MutableState<Boolean>,
    onChanged: () -> Unit,
    observe: MutableState<Boolean>,
    items: MutableState<in List<BackendApiClient.PendingChangeItem>>,
) {
    val token = tokenManager.token
    if (token.isNullOrEmpty()) {
        loadError.value = "未登录，请先到「我的」页登录"
        loading.value = false
        return
    }
    scope.launch {
        loading.value = true
        loadError.value = ""
        val result = withContext(Dispatchers.IO) { loadPendingChanges(tokenManager, token) }
        result.onSuccess { data ->
            if (data.success) { observe.value = data.observe; items.value = data.pending } else loadError.value = data.error.ifEmpty { "加载失败" }
        }
        result.onFailure { e -> loadError.value = e.message ?: "网络错误" }
        loading.value = false
        onChanged()
    }
}

/** PendingChangesScreen's act() for callers that hold the screen's state as MutableStates. */
internal fun actionChange(
    item: BackendApiClient.PendingChangeItem,
    action: String,
    reason: String,
    scope: CoroutineScope,
    toast: MutableState<in String>,
    rejectTarget: MutableState<BackendApiClient.PendingChangeItem?>,
    actingId: MutableState<Long?>,
    tokenManager: TokenManager,
    loadError: MutableState<in String>,
    loading: MutableState<Boolean>,
    onChanged: () -> Unit,
    observe: MutableState<Boolean>,
    items: MutableState<in List<BackendApiClient.PendingChangeItem>>,
) {
    val token = tokenManager.token
    if (token.isNullOrEmpty()) return
    rejectTarget.value = null
    scope.launch {
        actingId.value = item.id
        val msg = withContext(Dispatchers.IO) {
            pendingChangeActionMessage(tokenManager, token, item.id, action, reason)
        }
        actingId.value = null
        toast.value = msg
        loadPendingChanges(tokenManager, scope, loadError, loading, onChanged, observe, items)
    }
}
