/*
 * Wraps the backend's JSON API as blocking calls, each turning one HTTP request into a typed
 * result. Every backend method builds a path and an optional JSON body and goes through call,
 * which adds the bearer token, sends GET or POST, checks the {"status":"ok"} envelope and returns
 * the data object. Methods with apiUrl and token parameters use the values given. The other
 * backend methods read them through apiUrl() and token() from TokenManager.instance, so they fail
 * until that instance exists. Depending on the method, a failure comes back as a thrown exception,
 * a failed Result, false, or a result object with success=false.
 */
package com.zenribex

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the app's backend at TokenManager.apiUrl. Every call blocks, so callers run it off
 * the main thread. Calls without an apiUrl or token read them from the app's TokenManager.
 */
class BackendApiClient {
    /**
     * One OkHttpClient per BackendApiClient, shared by all its calls. A connect over 15 s or a
     * read stall over 30 s fails with an IOException, which each method turns into its own failure
     * shape.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Built strictly in fetchGlucoseV1, so a point missing ts or sgv fails the whole result.
     */
    data class GlucosePointV1(val ts: String, val sgv: Double)

    data class DailyReportV2Data(
        val success: Boolean,
        val report: JSONObject?,
        val chartUrls: List<String>,
        val generatedAt: String,
        val error: String
    )

    /**
     * Every field except id falls back to an empty string or an empty list when the server omits
     * it.
     */
    data class PendingChangeItem(
        val id: Long,
        val changeType: String,
        val field: String,
        val oldValue: String,
        val newValue: String,
        val direction: String,
        val reason: String,
        val evidence: String,
        val riskHints: List<String>,
        val createdAt: String,
        val expiresAt: String
    )

    /**
     * total is the server's count, or the number of received items when the server sends none.
     */
    data class PendingChangesData(
        val success: Boolean,
        val observe: Boolean,
        val pending: List<PendingChangeItem>,
        val error: String,
        val total: Int
    )

    data class PendingActionResult(val success: Boolean, val message: String, val error: String)

    /**
     * The defaults let a failure be built from success=false and the error alone, which leaves
     * every number at zero.
     */
    data class TirDailyReport(
        val success: Boolean,
        val error: String = "",
        val date: String = "",
        val tir: Double = 0.0,
        val tir_above: Double = 0.0,
        val tir_below: Double = 0.0,
        val median: Double = 0.0,
        val avg: Double = 0.0,
        val hypo_count: Int = 0,
        val ai_interventions: Int = 0,
        val data_points: Int = 0
    )

    data class HealthTier(val name: String, val status: String, val detail: String)
    data class HealthStatus(val status: String, val last_check: String, val tiers: List<HealthTier>)

    data class MealTransition(val time: String, val from_state: String, val to_state: String)
    data class MealState(
        val state: String,
        val duration_minutes: Int,
        val since: String,
        val timeline: List<MealTransition>
    )

    data class RegisterResult(val success: Boolean, val token: String?, val uid: String?, val error: String?)
    data class LoginResult(
        val success: Boolean,
        val token: String?,
        val uid: String?,
        val nickname: String?,
        val isInitialized: Boolean,
        val error: String?
    )
    /**
     * getInitStatus reports any failure as status "error" with progress 0.
     */
    data class InitStatus(val status: String, val progress: Int)

    // ---- session and account ----

    fun getUserId(context: Context): String? = TokenManager.getInstance(context).uid

    /**
     * No Authorization header is sent. An answer without access_token makes getString throw, so
     * the Result fails instead of holding an empty token.
     */
    fun refreshAccessTokenV1(apiUrl: String, refreshToken: String): Result<String> = runCatching {
        call(apiUrl, "/api/v1/auth/refresh", null, JSONObject().put("refresh_token", refreshToken))
            .getString("access_token")
    }

    /**
     * Not wrapped, so transport and backend errors propagate as IOException. An absent or empty
     * target_uid gives (false, "").
     */
    fun fetchBoundV1(apiUrl: String, token: String?): Pair<Boolean, String> {
        val uid = call(apiUrl, "/api/v1/user/bound", token).optString("target_uid", "")
        return Pair(uid.isNotEmpty(), uid)
    }

    /**
     * Returns the server's message, or a fixed default text when the server sends none.
     */
    fun bindTargetV1(apiUrl: String, token: String?, targetUid: String): Result<String> = runCatching {
        call(apiUrl, "/api/v1/user/bind", token, JSONObject().put("target_uid", targetUid))
            .optString("message", "绑定成功")
    }

    fun fetchNsUrlV1(apiUrl: String, token: String?): Result<String> = runCatching {
        call(apiUrl, "/api/v1/user/ns-url", token).optString("ns_url", "")
    }

    /**
     * apiUrl() runs inside the try, so a missing TokenManager instance also ends as success=false
     * with its message. A missing token or uid does the same through getString.
     */
    fun register(watchId: String, nickname: String, phone: String, password: String): RegisterResult = try {
        val d = call(apiUrl(), "/api/v1/register", null, JSONObject()
            .put("watch_id", watchId).put("nickname", nickname).put("phone", phone).put("password", password))
        RegisterResult(true, d.getString("token"), d.getString("uid"), null)
    } catch (e: Exception) {
        RegisterResult(false, null, null, e.message)
    }

    /**
     * True only when the backend answered status ok; the data object itself is ignored.
     */
    fun sendCode(uid: String): Boolean =
        runCatching { call(apiUrl(), "/api/v1/auth/send_code", null, JSONObject().put("uid", uid)) }.isSuccess

    /**
     * token and uid are required. When absent, nickname becomes an empty string and initialized
     * becomes false.
     */
    fun loginV3(uid: String, code: String): LoginResult = try {
        val d = call(apiUrl(), "/api/v1/auth/login_code", null, JSONObject().put("uid", uid).put("code", code))
        LoginResult(true, d.getString("token"), d.getString("uid"), d.optString("nickname"),
            d.optBoolean("initialized", false), null)
    } catch (e: Exception) {
        LoginResult(false, null, null, null, false, e.message)
    }

    /**
     * The empty JSONObject body is what makes call send a POST rather than a GET; startInit relies
     * on the same rule.
     */
    fun logout(token: String): Boolean =
        runCatching { call(apiUrl(), "/api/v1/auth/logout", token, JSONObject()) }.isSuccess

    fun startInit(token: String): Boolean =
        runCatching { call(apiUrl(), "/api/v1/init/start", token, JSONObject()) }.isSuccess

    /**
     * Every exception, including a missing TokenManager instance, collapses to the same "error"
     * status. A poller therefore cannot tell a network failure from a server refusal.
     */
    fun getInitStatus(token: String): InitStatus = try {
        val d = call(apiUrl(), "/api/v1/init/status", token)
        InitStatus(d.optString("status"), d.optInt("progress"))
    } catch (e: Exception) {
        InitStatus("error", 0)
    }

    // ---- reports and changes ----

    fun fetchDailyReportV2(apiUrl: String, token: String?, uid: String, date: String): Result<DailyReportV2Data> =
        runCatching {
            val d = call(apiUrl, "/api/v1/report/daily?uid=${enc(uid)}&date=${enc(date)}", token)
            // report is null when the server omits it, and chart_urls falls back to an empty list.
            DailyReportV2Data(true, d.optJSONObject("report"), strings(d.optJSONArray("chart_urls")),
                d.optString("generated_at", ""), "")
        }

    fun fetchPendingChangesV2(apiUrl: String, token: String?, uid: String): Result<PendingChangesData> = runCatching {
        val d = call(apiUrl, "/api/v1/pending_changes?uid=${enc(uid)}", token)
        // A missing pending array reads as zero items, not as a failure.
        val arr = d.optJSONArray("pending") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // getLong makes id mandatory, so one item without it fails the whole Result.
            PendingChangeItem(o.getLong("id"), o.optString("change_type"), o.optString("field"),
                o.optString("old_value"), o.optString("new_value"), o.optString("direction"),
                o.optString("reason"), o.optString("evidence"), strings(o.optJSONArray("risk_hints")),
                o.optString("created_at"), o.optString("expires_at"))
        }
        // When the server sends no total, the number of parsed items stands in.
        PendingChangesData(true, d.optBoolean("observe"), items, "", d.optInt("total", items.size))
    }

    /** action is "apply" or "reject"; a refused action comes back as success=false with its error. */
    fun actPendingChangeV2(apiUrl: String, token: String?, id: Long, action: String, reason: String): Result<PendingActionResult> =
        runCatching {
            // The inner try turns a backend refusal (a BackendException) into success=false inside
            // a successful Result. Transport errors and non-JSON answers are plain IOExceptions;
            // they escape this try, and runCatching fails the Result itself.
            try {
                val d = call(apiUrl, "/api/v1/pending_changes/$id/$action", token, JSONObject().put("reason", reason))
                PendingActionResult(true, d.optString("message"), "")
            } catch (e: BackendException) {
                PendingActionResult(false, "", e.message ?: "")
            }
        }

    fun rejectPendingChangeV2(apiUrl: String, token: String?, id: Long, reason: String): Result<String> =
        actPendingChangeV2(apiUrl, token, id, "reject", reason).mapCatching {
            if (it.success) it.message else throw IOException(it.error)
        }

    /**
     * Throws instead of returning a Result. Transport failures surface through getOrThrow, and
     * refusals surface as an IOException with the server's error. The reason is sent empty.
     */
    fun confirmPendingChange(id: Long): String =
        actPendingChangeV2(apiUrl(), token(), id, "apply", "").getOrThrow()
            .let { if (it.success) it.message else throw IOException(it.error) }

    /**
     * With a null uid, org.json's put removes the key, so the body then carries only command. The
     * result is the new command's id, or empty when the server sends none.
     */
    fun sendCommand(uid: String?, cmd: String): Result<String> = runCatching {
        call(apiUrl(), "/api/v1/commands", token(), JSONObject().put("uid", uid).put("command", cmd))
            .optString("id")
    }

    /** The user's readings of the last hours, oldest first, and the latest trend direction. */
    fun fetchGlucoseV1(apiUrl: String, token: String?, uid: String, hours: Int): Result<Pair<List<GlucosePointV1>, String>> =
        runCatching {
            // A missing points array gives an empty list.
            val d = call(apiUrl, "/api/v1/glucose?uid=${enc(uid)}&hours=$hours", token)
            val arr = d.optJSONArray("points") ?: JSONArray()
            val points = (0 until arr.length()).map { arr.getJSONObject(it).let { p -> GlucosePointV1(p.getString("ts"), p.getDouble("sgv")) } }
            Pair(points, d.optString("direction"))
        }

    /** The commands sent to a user, newest first. */
    fun fetchCommandsV1(apiUrl: String, token: String?, uid: String): Result<List<Any?>> = runCatching {
        // Gson hands back untyped elements: objects become maps and numbers become Double (7
        // arrives as 7.0).
        list(call(apiUrl, "/api/v1/commands?uid=${enc(uid)}", token).optJSONArray("commands"))
    }

    fun getTirDaily(userId: String): TirDailyReport = try {
        // Every exception is caught, so callers such as MainActivity only test success. Numeric
        // fields read 0 when the server omits them.
        val d = call(apiUrl(), "/api/v1/report/tir_daily?user_id=${enc(userId)}", token())
        TirDailyReport(true, "", d.optString("date"), d.optDouble("tir", 0.0), d.optDouble("tir_above", 0.0),
            d.optDouble("tir_below", 0.0), d.optDouble("median", 0.0), d.optDouble("avg", 0.0),
            d.optInt("hypo_count"), d.optInt("ai_interventions"), d.optInt("data_points"))
    } catch (e: Exception) {
        TirDailyReport(false, e.message ?: "")
    }

    /**
     * Tiers keep the server's order, and a missing tiers array gives an empty list.
     */
    fun getHealthStatus(): Result<HealthStatus> = runCatching {
        val d = call(apiUrl(), "/api/v1/health", token())
        val arr = d.optJSONArray("tiers") ?: JSONArray()
        HealthStatus(d.optString("status"), d.optString("last_check"), (0 until arr.length()).map {
            val t = arr.getJSONObject(it)
            HealthTier(t.optString("name"), t.optString("status"), t.optString("detail"))
        })
    }

    fun getMealState(userId: String): Result<MealState> = runCatching {
        val d = call(apiUrl(), "/api/v1/meal_state?user_id=${enc(userId)}", token())
        // A missing timeline gives an empty list, and duration_minutes reads 0 when absent.
        val arr = d.optJSONArray("timeline") ?: JSONArray()
        MealState(d.optString("state"), d.optInt("duration_minutes"), d.optString("since"), (0 until arr.length()).map {
            val t = arr.getJSONObject(it)
            MealTransition(t.optString("time"), t.optString("from_state"), t.optString("to_state"))
        })
    }

    fun getDecisions(userId: String): Result<List<Any?>> = runCatching {
        list(call(apiUrl(), "/api/v1/decisions?uid=${enc(userId)}", token()).optJSONArray("decisions"))
    }

    /**
     * decisionId is encoded because it sits in the path. The result is the server's status string,
     * empty when absent.
     */
    fun respondToDecision(decisionId: String, action: String, userId: String): Result<String> = runCatching {
        call(apiUrl(), "/api/v1/decisions/${enc(decisionId)}/respond", token(),
            JSONObject().put("action", action).put("user_id", userId)).optString("status")
    }

    fun getOptimalConfig(userId: String): Result<List<Any?>> = runCatching {
        list(call(apiUrl(), "/api/v1/ai/optimal_config?user_id=${enc(userId)}", token()).optJSONArray("configs"))
    }

    fun getComparisonReport(userId: String): Result<Map<*, *>?> = runCatching {
        // A missing report yields a successful Result holding null. Otherwise Gson re-parses the
        // object into a Map, with numbers as Double.
        call(apiUrl(), "/api/v1/ai/comparison_report?user_id=${enc(userId)}", token()).optJSONObject("report")
            ?.let { Gson().fromJson(it.toString(), Map::class.java) }
    }

    fun getReportList(userId: String): Result<List<Any?>> = runCatching {
        list(call(apiUrl(), "/api/v1/ai/reports?user_id=${enc(userId)}", token()).optJSONArray("reports"))
    }

    // ---- transport ----

    private class BackendException(message: String) : IOException(message)

    /**
     * Throws an IOException when no TokenManager instance exists. Inside the callers' runCatching
     * or try blocks, this becomes that call's error message.
     */
    private fun apiUrl(): String = TokenManager.instance?.apiUrl ?: throw IOException("未登录")
    /**
     * May be null; call then sends the request without an Authorization header.
     */
    private fun token(): String? = TokenManager.instance?.token

    /**
     * Form encoding in UTF-8: a space becomes '+' and '&' becomes "%26", so a value cannot split
     * the query string.
     */
    private fun enc(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    /**
     * Null gives an empty list, so callers need no null check.
     */
    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) }

    /**
     * Serialises the array back to text so Gson builds plain lists, maps, strings, booleans and
     * Double numbers.
     */
    private fun list(arr: JSONArray?): List<Any?> =
        if (arr == null) emptyList() else Gson().fromJson(arr.toString(), List::class.java)

    /**
     * GET when body is null, else POST of body as JSON. Answers are {"status":"ok","data":{...}};
     * anything else throws with the server's message.
     */
    private fun call(apiUrl: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        // A trailing '/' on apiUrl is trimmed, so it does not double up with the path's leading
        // '/'.
        val builder = Request.Builder().url(apiUrl.trimEnd('/') + path)
        // A null or empty token sends the request without authentication.
        if (!token.isNullOrEmpty()) builder.header("Authorization", "Bearer $token")
        if (body != null) builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        // use closes the response on every path, including the return and the throws inside the
        // block.
        client.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A body that is not a JSON object, such as an HTML error page, fails as a plain
            // IOException "HTTP <code>", not as a BackendException.
            val json = try { JSONObject(text) } catch (e: Exception) { throw IOException("HTTP ${resp.code}") }
            // Both a 2xx code and status "ok" are required. A missing data object gives an empty
            // JSONObject, so the callers' opt reads fall back to their defaults.
            if (resp.isSuccessful && json.optString("status") == "ok") return json.optJSONObject("data") ?: JSONObject()
            // Any other answer, for example a 401 with a JSON message or a 200 with status
            // "error", throws BackendException carrying the server's message, else "HTTP <code>".
            throw BackendException(json.optString("message", "HTTP ${resp.code}"))
        }
    }
}
