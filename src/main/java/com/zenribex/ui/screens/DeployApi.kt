/*
 * Wraps the account, activation, NS address, baseline and deploy HTTP calls as synchronous
 * functions; each builds a JSON body, runs it through deployClient with execute(), and turns any
 * exception into a failure value instead of throwing. All but fetchNewPollingId send the caller's
 * token via authRequest. Apart from startDeploy, success is judged by the body's "status" field,
 * not the HTTP code. verifyActivation passes its reply through planLabel and calcRemainingDays to
 * build the message it shows.
 */
package com.zenribex.ui.screens

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Matching is by substring on the lowercased plan, and the first branch that hits wins. For
 * example, "pro_90" gives the quarter label, "annual_365" gives the year label, and an empty plan
 * with days = 30 gives "30天".
 */
fun planLabel(plan: String, days: Int): String {
    val p = plan.lowercase()
    return when {
        p.contains("quarter") || p.contains("3month") || p.contains("3_month") || p.contains("90") -> "3个月"
        p.contains("half") || p.contains("6month") || p.contains("6_month") || p.contains("180") -> "半年"
        p.contains("year") || p.contains("annual") || p.contains("12month") || p.contains("365") -> "1年"
        // The raw plan text is used only when no keyword matched and days is 0 or less.
        days > 0 -> "${days}天"
        plan.isNotEmpty() -> plan
        else -> "已激活"
    }
}

/**
 * POST /api/v1/activation/verify —— 用激活码激活账户。
 *
 * 返回 Triple(success, message, ActivationStatus?)
 * - 成功：ActivationStatus 含 plan / expires_at / 剩余天数
 * - 失败：message 含错误描述，ActivationStatus 为 null
 */
internal fun verifyActivation(
    token: String,
    code: String,
    nsUrl: String = "",
    nsSecret: String = "",
    userId: String = ""
): Triple<Boolean, String, ActivationStatus?> {
    // A body that is not valid JSON makes JSONObject throw, so it ends in the network-error branch
    // rather than the HTTP-code message.
    return try {
        val body = JSONObject().apply {
            put("code", code)
            // Empty optional arguments are left out of the body rather than sent as empty strings.
            if (nsUrl.isNotEmpty()) put("ns_url", nsUrl)
            if (nsSecret.isNotEmpty()) put("ns_secret", nsSecret)
            if (userId.isNotEmpty()) put("user_id", userId)
        }
        val req = authRequest(token, "${apiBase()}/api/v1/activation/verify", "POST", body)
        deployClient.newCall(req).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            // A missing body becomes "{}", which has no "status" and so falls to the failure
            // branch.
            if (json.optString("status") == "ok") {
                val data = json.optJSONObject("data")
                // data may be absent even on "ok", so every field falls back to "" or 0.
                val plan     = data?.optString("plan", "") ?: ""
                val days     = data?.optInt("days", 0) ?: 0
                val expires  = data?.optString("expires_at", "") ?: ""
                val label    = planLabel(plan, days)
                // 客户端根据到期时间计算剩余天数
                val remaining = calcRemainingDays(expires)
                // calcRemainingDays returns -1 when expires_at is empty or unparseable, and that
                // drops the remaining-days suffix.
                val expStr   = if (remaining >= 0) " · 剩余 $remaining 天" else ""
                // 账户自动绑定提示
                val action  = data?.optString("action", "") ?: ""
                // Only the two known action values add a hint; any other value, or none, adds
                // nothing.
                val bindHint = when (action) {
                    "bound"   -> " · 已绑定，请设置基线后部署"
                    "created" -> " · 已创建隔离用户（观察期），请设置基线后部署"
                    else      -> ""
                }
                val status = ActivationStatus(
                    activated           = true,
                    planName            = plan,
                    expiresAt           = expires,
                    daysRemaining       = remaining
                )
                Triple(true, "✅ 激活成功 · $label · 到期 $expires$expStr$bindHint", status)
            } else {
                Triple(false, json.optString("message", "激活失败（HTTP ${response.code}）"), null)
            }
        }
    } catch (e: Exception) {
        Triple(false, "网络错误：${e.message}", null)
    }
}

/**
 * POST /api/relay/new_id —— 请求新的 polling_id，返回该 ID；失败或为空时返回 null。
 *
 * @param androidId Android 设备 ID
 */
internal fun fetchNewPollingId(androidId: String): String? {
    return try {
        // Only the device ID is sent, and the new ID is read from the reply's "user_id" field.
        val body = JSONObject().apply { put("android_id", androidId) }
        val req = Request.Builder()
            .url("${apiBase()}/api/relay/new_id")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        deployClient.newCall(req).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            val id = json.optString("user_id", "")
            // Both a missing and an empty user_id give null, the same as a network or parse
            // failure.
            if (id.isEmpty()) null else id
        }
    } catch (_: Exception) { null }
}

/**
 * 从 expires_at 字符串（秒 / 毫秒时间戳或日期字符串）计算剩余天数。
 * 返回值：≥0 剩余天数；-1 表示解析失败（传入空/格式不识别）
 */
fun calcRemainingDays(expiresAt: String): Int {
    // -1 is the only failure value, and a past expiry yields 0, so callers can test remaining >=
    // 0.
    if (expiresAt.isEmpty()) return -1
    return try {
        val trimmed = expiresAt.trim()
        // 优先尝试纯数字（Unix 时间戳）
        val epochMs: Long? = trimmed.toLongOrNull()?.let {
            // 大于 1e12 视为毫秒，否则视为秒
            if (it > 1_000_000_000_000L) it else it * 1000L
        }
        val expiryMs: Long = when {
            epochMs != null -> epochMs
            else -> {
                // 依次尝试多种日期字符串格式
                val normalized = trimmed.replace("T", " ")
                // The patterns are tried longest first. SimpleDateFormat.parse ignores trailing
                // text, so a shorter pattern listed first would drop the time of day. Parsing uses
                // the device's default time zone.
                val fmts = listOf(
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()),
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()),
                    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                )
                // The return -1 leaves calcRemainingDays itself, not just the lambda, once no
                // pattern matches.
                val d = fmts.firstNotNullOfOrNull { f -> runCatching { f.parse(normalized) }.getOrNull() }
                    ?: return -1
                d.time
            }
        }
        val diffMs = expiryMs - System.currentTimeMillis()
        // Integer division rounds down, so 1.5 days left (129600000 ms) reports 1.
        if (diffMs < 0) 0 else (diffMs / 86_400_000L).toInt()
    } catch (e: Exception) { -1 }
}

/**
 * PUT /api/v1/user/ns-url —— 更新 NS 地址（及可选的 NS 密钥）
 */
internal fun saveNsUrlSetting(
    token: String,
    nsUrl: String,
    nsSecret: String = ""
): Pair<Boolean, String> {
    return try {
        val body = JSONObject().apply {
            put("ns_url", nsUrl)
            // An empty secret is omitted, so only ns_url is sent.
            if (nsSecret.isNotEmpty()) put("ns_secret", nsSecret)
        }
        val req = authRequest(token, "${apiBase()}/api/v1/user/ns-url", "PUT", body)
        deployClient.newCall(req).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            if (json.optString("status") == "ok") {
                Pair(true, "✅ NS地址已保存")
            } else {
                Pair(false, json.optString("message", "保存失败（HTTP ${response.code}）"))
            }
        }
    } catch (e: Exception) {
        Pair(false, "网络错误：${e.message}")
    }
}

/**
 * GET /api/v1/user/ns-url —— 读取当前 NS 地址设置
 */
internal fun fetchNsUrlSetting(token: String): String? {
    return try {
        val req = authRequest(token, "${apiBase()}/api/v1/user/ns-url")
        deployClient.newCall(req).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            if (json.optString("status") == "ok") {
                val data = json.optJSONObject("data")
                // 此处只返回 ns_url
                data?.optString("ns_url", "") ?: ""
            } else null
        }
    } catch (e: Exception) { null }
}

/**
 * PUT /api/v1/user/baseline —— 保存 ISF / IC 基线参数
 * 返回 Pair(成功, 错误消息)
 */
internal fun saveBaseline(
    token: String,
    isf: Double?,
    ic: Double?,
    basal: String
): Pair<Boolean, String?> {
    return try {
        val body = JSONObject().apply {
            // With a null Double this uses the Object overload of put, which removes the key, so a
            // null isf or ic is left out of the body.
            put("isf", isf)
            put("ic", ic)
            put("basal", basal)
        }
        val req = authRequest(token, "${apiBase()}/api/v1/user/baseline", "PUT", body)
        deployClient.newCall(req).execute().use { r ->
            val json = JSONObject(r.body?.string() ?: "{}")
            // On success the message is null, so callers check the Boolean first.
            if (json.optString("status") == "ok") Pair(true, null)
            else Pair(false, json.optString("message", "HTTP ${r.code}"))
        }
    } catch (e: Exception) {
        Pair(false, "网络错误：${e.message}")
    }
}

/**
 * POST /api/v1/deploy —— 触发用户部署
 * 返回 Pair(触发成功, 错误消息)
 */
internal fun startDeploy(token: String): Pair<Boolean, String?> {
    return try {
        // The empty JSONObject still gives the POST a JSON body.
        val req = authRequest(token, "${apiBase()}/api/v1/deploy", "POST", JSONObject())
        deployClient.newCall(req).execute().use { r ->
            val body = r.body?.string() ?: ""
            // A parse failure yields null here rather than throwing, so a 202 with a non-JSON body
            // still counts as started.
            val json = try { JSONObject(body) } catch (_: Exception) { null }
            val taskId = json?.optString("task_id")
            // A 202 or a non-empty task_id each count as started. "HTTP code" is shown when the
            // body is not valid JSON or carries no message.
            if (r.code == 202 || !taskId.isNullOrEmpty()) Pair(true, null)
            else Pair(false, json?.optString("message")?.ifEmpty { null } ?: "HTTP ${r.code}")
        }
    } catch (e: Exception) {
        Pair(false, "网络错误：${e.message}")
    }
}

/**
 * GET /api/v1/deploy/status —— 查询部署状态
 * 返回 Pair(status 字符串 | null, 部署日志 | null)
 */
internal fun fetchDeployStatus(token: String): Pair<String?, String?> {
    return try {
        val req = authRequest(token, "${apiBase()}/api/v1/deploy/status")
        deployClient.newCall(req).execute().use { r ->
            val json = JSONObject(r.body?.string() ?: "{}")
            if (json.optString("status") == "ok") {
                val data      = json.optJSONObject("data")
                val hasDeploy = data?.optBoolean("has_deploy", false) ?: false
                // The status defaults to "unknown" and the log to "".
                if (hasDeploy) Pair(data?.optString("status", "unknown"), data?.optString("log", ""))
                else Pair(null, null)
            } else Pair(null, null)
        }
    } catch (e: Exception) {
        // A failed call, a non-"ok" status and has_deploy false all return (null, null), so
        // callers cannot tell them apart.
        Pair(null, null)
    }
}
