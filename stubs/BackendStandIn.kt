// Stand-in for the app's own backend (a server that commands other machines, not available
// here): every endpoint the app calls, on 127.0.0.1, with accounts, tokens, settings, commands,
// pending changes, decisions and reports kept in memory. Answers are computed from what the app
// and the run sent; a user's glucose readings are read from the Nightscout address stored for that
// user. Activation is a licence check and always refused here.
package stubs

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class BackendStandIn : JsonHttpServer() {
    class User(val uid: String, val username: String, var password: String, var nickname: String) {
        var boundUid = ""
        var nsUrl = ""
        var nsSecret = ""
        var initialized = false
        var initPolls = -1
        var observe = false
        val settings = mutableMapOf<String, Any?>()
    }

    class Session(val uid: String, val expiresAt: Long)

    val users = mutableMapOf<String, User>()          // by uid
    private val sessions = mutableMapOf<String, Session>()  // access token -> session
    private val refreshTokens = mutableMapOf<String, String>() // refresh token -> uid
    private val codes = mutableMapOf<String, String>()      // uid -> last SMS code sent
    private val relayIds = mutableMapOf<String, String>()   // android id -> polling id
    val commands = mutableListOf<MutableMap<String, Any?>>()
    val pendingChanges = mutableListOf<MutableMap<String, Any?>>()
    val decisions = mutableListOf<MutableMap<String, Any?>>()
    val feedback = mutableListOf<Map<String, Any?>>()
    val mealEvents = mutableListOf<Map<String, Any?>>()
    val aiData = mutableMapOf<String, MutableMap<String, Any?>>() // uid -> configs/report/reports
    /** Users whose devices are unreachable: commands to them fail. */
    val offline = mutableSetOf<String>()
    /** Lifetime of access tokens, in seconds. */
    var accessTtlSeconds = 3600L
    private val ids = AtomicLong(1000)

    // ---- what a run uses to put its own data in ----

    fun lastCode(uid: String): String? = synchronized(this) { codes[uid] }

    /** The device's answer to a command ("OK:..." or "FAIL:..."), as the relay would report it. */
    fun reportResult(commandId: Long, result: String) = synchronized(this) {
        commands.first { it["id"] == commandId }.apply {
            this["result"] = result
            this["status"] = if (result.uppercase().startsWith("OK")) "succeeded" else "failed"
        }
    }

    /** Ends the user's sessions; with refreshToo the refresh tokens are refused as well. */
    fun revokeSessions(uid: String, refreshToo: Boolean) = synchronized(this) {
        sessions.values.removeIf { it.uid == uid }
        if (refreshToo) refreshTokens.values.removeIf { it == uid }
    }

    fun addPendingChange(uid: String, changeType: String, field: String, oldValue: String, newValue: String,
                         reason: String = "", evidence: String = "", riskHints: List<String> = emptyList()): Long =
        synchronized(this) {
            val id = ids.incrementAndGet()
            pendingChanges += mutableMapOf("id" to id, "uid" to uid, "change_type" to changeType, "field" to field,
                "old_value" to oldValue, "new_value" to newValue, "direction" to direction(oldValue, newValue),
                "reason" to reason, "evidence" to evidence, "risk_hints" to riskHints, "created_at" to now(),
                "expires_at" to LocalDateTime.now().plusDays(1).format(TIME), "status" to "pending")
            id
        }

    fun addDecision(uid: String, engine: String, action: String, detail: String, time: String = now()): String =
        synchronized(this) {
            val id = "D${ids.incrementAndGet()}"
            decisions += mutableMapOf("id" to id, "uid" to uid, "engine" to engine, "action" to action,
                "detail" to detail, "time" to time, "status" to "pending")
            id
        }

    fun addMealEvent(uid: String, state: String, time: LocalDateTime) = synchronized(this) {
        mealEvents += mapOf("uid" to uid, "state" to state, "time" to time)
    }

    // ---- HTTP ----

    override fun handle(call: Call): Reply = synchronized(this) {
        val p = call.path
        when {
            p == "/api/v1/auth/register" -> register(call)
            p == "/api/v1/auth/login" -> login(call)
            p == "/api/v1/auth/refresh" -> refresh(call)
            p == "/api/v1/register" -> legacyRegister(call)
            p == "/api/v1/auth/send_code" -> sendCode(call)
            p == "/api/v1/auth/login_code" -> loginCode(call)
            p == "/api/relay/new_id" -> Reply(200, mapOf("user_id" to relayIds.getOrPut(call.str("android_id")) { "P${ids.incrementAndGet()}" }))
            p == "/api/activate_profile" -> Reply(200, mapOf("success" to false, "message" to "激活码无效，设备未激活"))
            p == "/static/ai_feedback.html" -> Reply(200, FEEDBACK_PAGE, "text/html")
            p == "/api/feedback/submit" -> { feedback += call.json(); Reply(200, mapOf("success" to true)) }
            p == "/api/v1/report/chart" -> Reply(200, chartSvg(call.query["uid"] ?: "", call.query["date"] ?: ""), "image/svg+xml")
            else -> {
                val user = userOf(call) ?: return@synchronized error(401, "登录已失效")
                authed(call, user)
            }
        }
    }

    private fun authed(call: Call, user: User): Reply {
        val p = call.path
        val q = call.query
        return when {
            p == "/api/v1/user/status" -> ok(mapOf("uid" to user.uid, "nickname" to user.nickname))
            p == "/api/v1/auth/logout" -> {
                sessions.values.removeIf { it.uid == user.uid }
                ok(mapOf("message" to "已退出"))
            }
            p == "/api/v1/user/bound" -> ok(mapOf("target_uid" to user.boundUid))
            p == "/api/v1/user/bind" -> {
                val target = users[call.str("target_uid")] ?: return error(404, "USER_NOT_FOUND")
                user.boundUid = target.uid
                ok(mapOf("message" to "已绑定 ${target.uid}"))
            }
            p == "/api/v1/user/ns-url" -> {
                if (call.method == "PUT") {
                    if (call.str("ns_url").isBlank()) return error(400, "NS地址不能为空")
                    user.nsUrl = call.str("ns_url")
                    if (call.json().containsKey("ns_secret")) user.nsSecret = call.str("ns_secret")
                }
                ok(mapOf("ns_url" to user.nsUrl))
            }
            p == "/api/v1/user/baseline" -> baseline(call, user)
            // Activation is a licence check: never granted here, so deploys and baseline saves stay refused.
            p == "/api/v1/activation/verify" || p == "/api/v1/user/token/activate" -> error(403, "激活码无效或已过期")
            p == "/api/v1/user/token/status" -> ok(mapOf("activated" to false))
            p == "/api/v1/deploy" || p == "/api/v1/user/ai-deployments/" && call.method == "POST" -> error(403, "未激活，无法部署")
            // Deployment answers are fixed values here. The status always reports no deploy, the
            // list is always empty, and a poll is always idle with an empty log. This matches the
            // refusal of every deploy just above.
            p == "/api/v1/deploy/status" -> ok(mapOf("has_deploy" to false))
            p == "/api/v1/user/ai-deployments/" -> ok(emptyMap<String, Any>())
            p == "/api/v1/user/ai-deployments/poll" -> ok(mapOf("status" to "idle", "log" to ""))
            p == "/api/v1/init/start" -> { user.initPolls = 0; ok(mapOf("status" to "running")) }
            p == "/api/v1/init/status" -> initStatus(user)
            p == "/api/v1/commands" && call.method == "POST" -> sendCommand(call)
            p == "/api/v1/commands" -> ok(mapOf("commands" to commands.filter { it["uid"] == (q["uid"] ?: user.uid) }.reversed()))
            p == "/api/v1/report/daily" -> dailyReport(q["uid"] ?: "", q["date"] ?: "", call)
            p == "/api/v1/report/tir_daily" -> tirDaily(q["user_id"] ?: "")
            p == "/api/v1/pending_changes" -> ok(mapOf(
                "observe" to (users[q["uid"]]?.observe ?: false),
                "pending" to pendingChanges.filter { it["uid"] == q["uid"] && it["status"] == "pending" },
                "total" to pendingChanges.count { it["uid"] == q["uid"] && it["status"] == "pending" }))
            p.startsWith("/api/v1/pending_changes/") -> actOnChange(p.split('/'), call)
            p == "/api/v1/glucose" -> {
                val all = readings(q["uid"] ?: user.uid)
                val from = all.lastOrNull()?.time?.minusHours(q["hours"]?.toLongOrNull() ?: 3)
                val points = all.filter { from != null && !it.time.isBefore(from) }
                ok(mapOf("points" to points.map { mapOf("ts" to it.time.format(TIME), "sgv" to round1(it.mmol)) },
                    "direction" to (all.lastOrNull()?.direction ?: "")))
            }
            p == "/api/v1/health" -> health()
            p == "/api/v1/meal_state" -> mealState(q["user_id"] ?: "")
            p == "/api/v1/decisions" -> ok(mapOf("decisions" to decisions.filter { it["uid"] == (q["uid"] ?: user.uid) }.reversed()))
            p.startsWith("/api/v1/decisions/") && p.endsWith("/respond") -> {
                val d = decisions.find { it["id"] == p.split('/')[4] } ?: return error(404, "决策不存在")
                d["status"] = call.str("action")
                ok(mapOf("status" to d["status"]))
            }
            p == "/api/v1/ai/optimal_config" -> ok(mapOf("configs" to (aiData[q["user_id"]]?.get("configs") ?: emptyList<Any>())))
            p == "/api/v1/ai/comparison_report" -> ok(mapOf("report" to aiData[q["user_id"]]?.get("report")))
            p == "/api/v1/ai/reports" -> ok(mapOf("reports" to (aiData[q["user_id"]]?.get("reports") ?: emptyList<Any>())))
            else -> error(404, "未知接口 $p")
        }
    }

    // ---- accounts ----

    private fun newUser(username: String, password: String, nickname: String): User {
        val user = User("U${ids.incrementAndGet()}", username, password, nickname)
        users[user.uid] = user
        return user
    }

    private fun issue(user: User): Map<String, Any?> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[access] = Session(user.uid, System.currentTimeMillis() + accessTtlSeconds * 1000)
        refreshTokens[refresh] = user.uid
        return mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to accessTtlSeconds,
            "user_id" to user.uid)
    }

    private fun register(call: Call): Reply {
        val name = call.str("username")
        if (users.values.any { it.username == name }) return error(409, "账号已存在")
        return ok(issue(newUser(name, call.str("password"), name)))
    }

    private fun login(call: Call): Reply {
        val user = users.values.find { it.username == call.str("username") && it.password == call.str("password") }
            ?: return error(401, "账号或密码错误")
        return ok(issue(user))
    }

    private fun refresh(call: Call): Reply {
        val uid = refreshTokens[call.str("refresh_token")] ?: return error(401, "刷新令牌无效")
        return ok(mapOf("access_token" to issue(users.getValue(uid))["access_token"]))
    }

    private fun legacyRegister(call: Call): Reply {
        val watchId = call.str("watch_id")
        if (users.values.any { it.username == watchId }) return error(409, "手表ID已注册")
        val user = newUser(watchId, call.str("password"), call.str("nickname"))
        return ok(mapOf("token" to issue(user)["access_token"], "uid" to user.uid))
    }

    private fun sendCode(call: Call): Reply {
        val uid = call.str("uid")
        if (uid !in users) return error(404, "USER_NOT_FOUND")
        codes[uid] = (100000 + Math.floorMod(UUID.randomUUID().hashCode(), 900000)).toString()
        return ok(mapOf("message" to "验证码已发送"))
    }

    private fun loginCode(call: Call): Reply {
        val uid = call.str("uid")
        if (codes[uid] == null || codes[uid] != call.str("code")) return error(401, "验证码错误")
        codes.remove(uid)
        val user = users.getValue(uid)
        return ok(mapOf("token" to issue(user)["access_token"], "uid" to uid, "nickname" to user.nickname,
            "initialized" to user.initialized))
    }

    private fun userOf(call: Call): User? {
        val token = call.headers.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val session = sessions[token] ?: return null
        if (session.expiresAt < System.currentTimeMillis()) return null
        return users[session.uid]
    }

    /** Each status poll advances the baseline deployment by a quarter. */
    private fun initStatus(user: User): Reply {
        if (user.initPolls < 0) return ok(mapOf("status" to "idle", "progress" to 0))
        user.initPolls++
        val progress = (user.initPolls * 25).coerceAtMost(100)
        if (progress == 100) user.initialized = true
        return ok(mapOf("status" to if (progress == 100) "done" else "running", "progress" to progress))
    }

    /** A user's baseline; saving it needs an activated account, and none is activated here. */
    private fun baseline(call: Call, user: User): Reply =
        if (call.method == "PUT") error(403, "未激活，无法保存参数") else ok(user.settings)

    // ---- commands and changes ----

    private fun sendCommand(call: Call): Reply {
        val uid = call.str("uid")
        val command = call.str("command")
        if (command.isBlank()) return error(400, "命令为空")
        if (uid !in users) return error(404, "USER_NOT_FOUND")
        if (uid in offline) return error(503, "设备离线")
        val id = ids.incrementAndGet()
        commands += mutableMapOf("id" to id, "uid" to uid, "command" to command, "created_at" to now(), "status" to "pending", "result" to "")
        return ok(mapOf("id" to id.toString()))
    }

    private fun actOnChange(parts: List<String>, call: Call): Reply {
        val change = pendingChanges.find { it["id"].toString() == parts[4] } ?: return error(404, "变更不存在")
        if (change["status"] != "pending") return error(409, "该变更已处理")
        val action = parts.getOrNull(5)
        change["status"] = when (action) { "apply" -> "applied"; "reject" -> "rejected"; else -> return error(400, "未知操作") }
        change["decision_reason"] = call.str("reason")
        val what = "${change["field"]} ${change["old_value"]}→${change["new_value"]}"
        return ok(mapOf("message" to if (action == "apply") "已应用 $what" else "已拒绝 $what"))
    }

    // ---- glucose and reports ----

    private class Reading(val time: LocalDateTime, val mmol: Double, val direction: String)

    /** The user's readings, read from the Nightscout address stored for the user. */
    private fun readings(uid: String): List<Reading> {
        val user = users[uid] ?: return emptyList()
        if (user.nsUrl.isEmpty()) return emptyList()
        return try {
            val conn = URL(user.nsUrl.trimEnd('/') + "/api/v1/entries.json?count=2000").openConnection() as HttpURLConnection
            if (user.nsSecret.isNotEmpty()) conn.setRequestProperty("api-secret", NightscoutStandIn.sha1(user.nsSecret))
            val list: List<Map<String, Any?>> = gson.fromJson(conn.inputStream.reader().readText(),
                object : com.google.gson.reflect.TypeToken<List<Map<String, Any?>>>() {}.type)
            list.mapNotNull { e ->
                val sgv = (e["sgv"] as? Number)?.toDouble() ?: return@mapNotNull null
                val ms = (e["date"] as? Number)?.toLong() ?: return@mapNotNull null
                Reading(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()), sgv / 18.0, e["direction"]?.toString() ?: "")
            }.sortedBy { it.time }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun stats(uid: String, day: List<Reading>, date: LocalDate): Map<String, Any?> {
        val values = day.map { it.mmol }.sorted()
        fun pct(n: Int) = Math.round(n * 1000.0 / values.size) / 10.0
        // A hypo event is a run of readings below 3.9 mmol/L.
        val hypos = day.zipWithNext().count { (a, b) -> a.mmol >= 3.9 && b.mmol < 3.9 } + if (values.isNotEmpty() && day[0].mmol < 3.9) 1 else 0
        return mapOf(
            "date" to date.toString(),
            "tir" to pct(values.count { it in 3.9..10.0 }),
            "tir_above" to pct(values.count { it > 10.0 }),
            "tir_below" to pct(values.count { it < 3.9 }),
            "median" to round1(if (values.size % 2 == 1) values[values.size / 2] else (values[values.size / 2 - 1] + values[values.size / 2]) / 2),
            "avg" to round1(values.average()),
            "hypo_count" to hypos,
            "ai_interventions" to commands.count { it["uid"] == uid && (it["created_at"] as String).startsWith(date.toString()) },
            "data_points" to values.size)
    }

    private fun dailyReport(uid: String, date: String, call: Call): Reply {
        val day = runCatching { LocalDate.parse(date) }.getOrNull() ?: return error(400, "日期格式错误")
        val readings = readings(uid).filter { it.time.toLocalDate() == day }
        if (readings.isEmpty()) return error(404, "$date 暂无日报")
        val host = call.headers.getFirst("Host")
        return ok(mapOf("report" to stats(uid, readings, day),
            "chart_urls" to listOf("http://$host/api/v1/report/chart?uid=$uid&date=$date"),
            "generated_at" to now()))
    }

    /** The report of the latest day with readings. */
    private fun tirDaily(uid: String): Reply {
        val all = readings(uid)
        if (all.isEmpty()) return error(404, "暂无日报数据")
        val day = all.last().time.toLocalDate()
        return ok(stats(uid, all.filter { it.time.toLocalDate() == day }, day))
    }

    private fun chartSvg(uid: String, date: String): String {
        val day = readings(uid).filter { it.time.toLocalDate().toString() == date }
        val points = day.joinToString(" ") { "${it.time.hour * 60 + it.time.minute},${(200 - it.mmol * 10).toInt()}" }
        return "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 1440 200'><polyline fill='none' stroke='#16CCA6' points='$points'/></svg>"
    }

    /** Tiers computed from this server's own state. */
    private fun health(): Reply {
        val nsUsers = users.values.filter { it.nsUrl.isNotEmpty() }
        val nsDown = nsUsers.count { readings(it.uid).isEmpty() }
        val tiers = listOf(
            mapOf("name" to "engine", "status" to "ok", "detail" to "${users.size} 个用户"),
            mapOf("name" to "decision_log", "status" to "ok", "detail" to "${decisions.size} 条决策"),
            mapOf("name" to "queue", "status" to if (offline.isEmpty()) "ok" else "warn",
                "detail" to "${commands.size} 条命令, ${offline.size} 台设备离线"),
            mapOf("name" to "nightscout", "status" to if (nsDown == 0) "ok" else "fail",
                "detail" to "${nsUsers.size - nsDown}/${nsUsers.size} 可读"))
        val status = when {
            tiers.any { it["status"] == "fail" } -> "critical"
            tiers.any { it["status"] == "warn" } -> "warning"
            else -> "healthy"
        }
        return ok(mapOf("status" to status, "last_check" to now(), "tiers" to tiers))
    }

    private fun mealState(uid: String): Reply {
        val events = mealEvents.filter { it["uid"] == uid }.sortedBy { it["time"] as LocalDateTime }
        if (events.isEmpty()) return ok(mapOf("state" to "FASTING", "duration_minutes" to 0, "since" to "", "timeline" to emptyList<Any>()))
        val last = events.last()
        val since = last["time"] as LocalDateTime
        val timeline = events.zipWithNext().map { (a, b) ->
            mapOf("time" to (b["time"] as LocalDateTime).format(HHMM), "from_state" to a["state"], "to_state" to b["state"])
        }.reversed()
        return ok(mapOf("state" to last["state"], "since" to since.format(TIME),
            "duration_minutes" to java.time.Duration.between(since, LocalDateTime.now()).toMinutes().toInt(),
            "timeline" to timeline))
    }

    // ---- helpers ----

    private fun ok(data: Any?) = Reply(200, mapOf("status" to "ok", "data" to data))
    private fun error(code: Int, message: String) = Reply(code, mapOf("status" to "error", "message" to message))
    private fun now() = LocalDateTime.now().format(TIME)
    private fun round1(v: Double) = Math.round(v * 10) / 10.0
    private fun direction(old: String, new: String): String {
        val o = old.toDoubleOrNull() ?: return ""
        val n = new.toDoubleOrNull() ?: return ""
        return if (n > o) "上调" else if (n < o) "下调" else "不变"
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
        private const val FEEDBACK_PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>AI 决策反馈</title></head><body>
<textarea id="comment" placeholder="您的反馈"></textarea>
<select id="rating"><option value="good">准确</option><option value="bad">不准确</option></select>
<button onclick="send()">提交</button>
<script>
var userId = new URLSearchParams(location.search).get('user_id') || '';
function setUserId(id) { userId = id; }
function send() {
  AndroidBridge.submitFeedback(JSON.stringify({user_id: userId,
    rating: document.getElementById('rating').value, comment: document.getElementById('comment').value}));
}
</script></body></html>"""
    }
}
